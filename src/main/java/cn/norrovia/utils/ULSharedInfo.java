/*
 * Reads and writes single typed values in named private SharedPreferences files, each call naming
 * the file and the key. Getters return the given default when the key is absent. Writers use
 * apply, so a later read in the same process already sees the new value, while the disk write may
 * still be pending.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的读写：文件名 + key
 */
public class ULSharedInfo {
    private static ULSharedInfo instance;

    public static ULSharedInfo getInstance() {
        // Lazy singleton with no locking. The class keeps no state, so an extra instance would
        // behave the same.
        if (instance == null) {
            instance = new ULSharedInfo();
        }
        return instance;
    }

    private SharedPreferences get(Context context, String file) {
        // The preferences object is fetched again on every call instead of being kept in a field.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public boolean contains(Context context, String file, String key) {
        return get(context, file).contains(key);
    }

    public String getString(Context context, String file, String key, String def) {
        return get(context, file).getString(key, def);
    }

    public void putString(Context context, String file, String key, String value) {
        get(context, file).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String file, String key, int def) {
        // Reading a key that was stored with a different type throws ClassCastException instead of
        // returning the default.
        return get(context, file).getInt(key, def);
    }

    public void putInt(Context context, String file, String key, int value) {
        get(context, file).edit().putInt(key, value).apply();
    }

    public long getLong(Context context, String file, String key, long def) {
        return get(context, file).getLong(key, def);
    }

    public void putLong(Context context, String file, String key, long value) {
        get(context, file).edit().putLong(key, value).apply();
    }

    public boolean getBoolean(Context context, String file, String key, boolean def) {
        return get(context, file).getBoolean(key, def);
    }

    public void putBoolean(Context context, String file, String key, boolean value) {
        get(context, file).edit().putBoolean(key, value).apply();
    }
}
