/*
 * Loads the JSON config from the application's assets on first request and serves the same object
 * afterwards. Access is synchronized, so concurrent first calls read the file only once.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * sdk配置：应用assets中的ul_config.json，只读取一次
 */
public class ULConfig {
    private static final String TAG = "ULConfig";
    private static final String CONFIG_FILE = "ul_config.json";
    private static JsonObject configJsonObject;

    public static synchronized JsonObject getConfigJsonObject() {
        if (configJsonObject == null) {
            try (Reader reader = new InputStreamReader(ULApplication.getMApplication().getAssets().open(CONFIG_FILE), "UTF-8")) {
                configJsonObject = JsonObject.readFrom(reader);
            } catch (Exception e) {
                // Any failure, including no application yet, leaves an empty object cached. The
                // file is then not read again, and every lookup falls back to its default.
                ULLog.e(TAG, "读取配置失败:" + e.getMessage());
                configJsonObject = new JsonObject();
            }
        }
        return configJsonObject;
    }
}
