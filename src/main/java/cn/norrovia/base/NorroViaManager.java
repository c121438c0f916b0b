/*
 * Starts the SDK for a game and carries calls from the SDK back to it. init stores the game
 * activity and listener, then creates the configured ad objects through ULAdvManager. Next it
 * creates and initializes each module named in a_sdk_modules, and finally opens ULSplashActivity
 * when a splash ad object exists. Modules are disposed together when eventDisposeModule is
 * dispatched. JsonRpcCall is the route by which SDK code reaches the game's listener.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;

import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * sdk入口：游戏调用init，sdk通过JsonRpcCall回调游戏
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static final String MODULE_PACKAGE = "cn.norrovia.module.sdk.";
    private static Activity gameActivity;
    private static JsonRpcCallListener jsonRpcCallListener;
    private static final List<ULModuleBase> modules = new ArrayList<>();

    /**
     * sdk回调游戏的监听
     */
    public interface JsonRpcCallListener {
        void onJsonRpcCall(String method, JsonObject data);
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void init(Activity activity, JsonRpcCallListener listener) {
        // Stored first, so getGameActivity and JsonRpcCall already work while ad objects and
        // modules are being created.
        gameActivity = activity;
        jsonRpcCallListener = listener;
        JsonObject config = ULConfig.getConfigJsonObject();
        ULAdvManager.createAdvObjects(ULTool.GetJsonValObject(config, "o_sdk_adv_objects", new JsonObject()));
        for (JsonValue name : ULTool.GetJsonValArray(config, "a_sdk_modules", new JsonArray())) {
            try {
                // Each name maps to a class in cn.norrovia.module.sdk that has a public
                // no-argument constructor. A failure is logged and the remaining names still load.
                ULModuleBase module = (ULModuleBase) Class.forName(MODULE_PACKAGE + name.asString()).newInstance();
                // Added before onInitModule, so a module whose initialization throws is still
                // disposed later.
                modules.add(module);
                module.onInitModule();
            } catch (Exception e) {
                ULLog.e(TAG, "模块初始化失败:" + name + "," + e);
            }
        }
        ULEventDispatcher.getInstance().addEventListener("eventDisposeModule", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                for (ULModuleBase module : modules) {
                    module.onDisposeModule();
                }
            }
        });
        if (ULAdvManager.getSplashAdvObject() != null) {
            activity.startActivity(new Intent(activity, ULSplashActivity.class));
        }
    }

    /**
     * sdk调用游戏
     */
    public static void JsonRpcCall(String method, JsonObject data) {
        ULLog.i(TAG, "JsonRpcCall:" + method + "," + data);
        // Before init sets a listener, calls are logged and then dropped.
        if (jsonRpcCallListener != null) {
            jsonRpcCallListener.onJsonRpcCall(method, data);
        }
    }
}
