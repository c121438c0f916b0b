/*
 * Thin wrapper over android.util.Log. The one-argument i logs under the tag ULLog; the other
 * methods log under the caller's tag.
 */
package cn.norrovia.base;

import android.util.Log;

public class ULLog {
    private static final String TAG = "ULLog";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
