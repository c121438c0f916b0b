/*
 * Acts as the app's Application and relays its callbacks to per-module helpers. During
 * attachBaseContext it reads a_sdk_modules from ULConfig and creates
 * cn.norrovia.module.application.Application<name> for each module that has such a class. Every
 * later callback is forwarded to those helpers in config order. It also keeps static references to
 * itself and to the most recently created or resumed activity, for code that has no context of its
 * own.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import cn.norrovia.base.myinterface.ULIApplication;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * sdk的Application：为配置中的每个模块创建cn.norrovia.module.application.Application<模块名>并转发回调
 */
public class ULApplication extends Application {
    private static final String TAG = "ULApplication";
    private static ULApplication mApplication;
    /**
     * Updated only on create and resume, so a paused or destroyed activity stays here until
     * another activity replaces it.
     */
    private static Activity currentActivity;
    private final List<ULIApplication> moduleApplications = new ArrayList<>();

    public static ULApplication getMApplication() {
        return mApplication;
    }

    /**
     * @return 最近一次create或resume的activity（游戏在onCreate中初始化sdk时即可用）
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the config is read, because ULConfig opens its assets through
        // getMApplication. Reading first would hit a null application, and ULConfig would cache an
        // empty config for the whole process.
        mApplication = this;
        JsonArray modules = ULTool.GetJsonValArray(ULConfig.getConfigJsonObject(), "a_sdk_modules", new JsonArray());
        for (JsonValue module : modules) {
            try {
                Class<?> clazz = Class.forName("cn.norrovia.module.application.Application" + module.asString());
                moduleApplications.add((ULIApplication) clazz.newInstance());
            } catch (ClassNotFoundException e) {
                ULLog.i(TAG, module.asString() + "无Application类");
            } catch (Exception e) {
                ULLog.e(TAG, "创建模块Application失败:" + e);
            }
        }
        // All helpers are created before any of them receives the base context.
        for (ULIApplication application : moduleApplications) {
            application.onFakeAttachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        for (ULIApplication application : moduleApplications) {
            application.onFakeCreate();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Here and in the overrides below, the platform implementation runs first, then each
        // helper in config order.
        for (ULIApplication application : moduleApplications) {
            application.onFakeLowMemory();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (ULIApplication application : moduleApplications) {
            application.onFakeTerminate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ULIApplication application : moduleApplications) {
            application.onFakeConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (ULIApplication application : moduleApplications) {
            application.onFakeTrimMemory(level);
        }
    }
}
