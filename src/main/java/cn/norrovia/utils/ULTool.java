package cn.norrovia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Static helpers used across the SDK: tolerant typed reads from minimal-json objects, reads from
 * the merged config through ULConfig, a toast usable from any thread, an MD5 hex digest and a
 * connectivity check. The JSON readers return the caller's default for a null object, a missing
 * key or a wrong type instead of throwing. The int and long readers also accept numeric strings.
 */
public class ULTool {

    /**
     * 读取字符串；数字按其文本读取；对象为空、无此key或类型不符时返回默认值
     */
    public static String GetJsonVal(JsonObject obj, String key, String def) {
        JsonValue value = obj == null ? null : obj.get(key);
        if (value == null) {
            return def;
        }
        if (value.isString()) {
            return value.asString();
        }
        // A number comes back as its JSON text, so 5 gives "5" and 1.5 gives "1.5". Booleans, JSON
        // null, objects and arrays give def.
        return value.isNumber() ? value.toString() : def;
    }

    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean def) {
        JsonValue value = obj == null ? null : obj.get(key);
        // Only a real JSON boolean counts; the string "true" gives def.
        return value != null && value.isBoolean() ? value.asBoolean() : def;
    }

    public static int GetJsonValInt(JsonObject obj, String key, int def) {
        return asInt(obj == null ? null : obj.get(key), def);
    }

    public static long GetJsonValLong(JsonObject obj, String key, long def) {
        JsonValue value = obj == null ? null : obj.get(key);
        try {
            if (value != null && value.isNumber()) {
                return value.asLong();
            }
            if (value != null && value.isString()) {
                // A numeric string such as "42" is parsed to 42. Text like "4x" throws inside the
                // try and returns def.
                return Long.parseLong(value.asString());
            }
        } catch (NumberFormatException e) {
            return def;
        }
        return def;
    }

    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject def) {
        return asObject(obj == null ? null : obj.get(key), def);
    }

    public static JsonArray GetJsonValArray(JsonObject obj, String key, JsonArray def) {
        return asArray(obj == null ? null : obj.get(key), def);
    }

    public static JsonObject asObject(JsonValue value, JsonObject def) {
        return value != null && value.isObject() ? value.asObject() : def;
    }

    public static JsonArray asArray(JsonValue value, JsonArray def) {
        return value != null && value.isArray() ? value.asArray() : def;
    }

    public static int asInt(JsonValue value, int def) {
        try {
            if (value != null && value.isNumber()) {
                return value.asInt();
            }
            if (value != null && value.isString()) {
                // A string outside the int range, such as "3000000000", fails to parse and gives
                // def.
                return Integer.parseInt(value.asString());
            }
        } catch (NumberFormatException e) {
            return def;
        }
        return def;
    }

    public static String asString(JsonValue value, String def) {
        return value != null && value.isString() ? value.asString() : def;
    }

    public static String getMergeJsonConfigString(String key, String def) {
        // The getMergeJsonConfig* helpers read from ULConfig.getConfigJsonObject() with the same
        // rules as the typed readers, so a missing key gives def.
        return GetJsonVal(ULConfig.getConfigJsonObject(), key, def);
    }

    public static int getMergeJsonConfigInt(String key, int def) {
        return GetJsonValInt(ULConfig.getConfigJsonObject(), key, def);
    }

    public static JsonObject getMergeJsonConfigObject(String key, JsonObject def) {
        return GetJsonValObject(ULConfig.getConfigJsonObject(), key, def);
    }

    /**
     * 在主线程弹出toast，可在任意线程调用
     */
    public static void showToast(final Context context, final String msg) {
        // The toast is always posted to the main looper, so the call returns at once and the toast
        // appears later, even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @return 小写十六进制的md5
     */
    public static String stringToMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            // Signum 1 reads the 16 digest bytes as a positive number. %032x pads with zeros, so a
            // digest that starts with a zero byte still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any exception is rethrown as IllegalStateException, including the
            // NullPointerException from a null str.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected. A missing
        // ConnectivityManager also gives false.
        return info != null && info.isConnected();
    }
}
