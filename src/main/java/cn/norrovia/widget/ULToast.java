/*
 * Posts a toast to the main looper, so it can be requested from any thread, and places it at the
 * top centre of the screen.
 */
package cn.norrovia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 屏幕顶部的toast，可在任意线程调用
 */
public class ULToast {
    public static void showTop(final Context context, final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, msg, duration);
                // The y offset of 100 is in pixels below the top edge.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        });
    }
}
