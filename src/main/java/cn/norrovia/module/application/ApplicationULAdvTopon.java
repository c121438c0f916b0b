/*
 * Provides the application lifecycle hooks for this ad module, and only the create hook does any
 * work. On Android P and later, a process whose name differs from the package name gets its own
 * WebView data-directory suffix, because WebView cannot share one data directory across several
 * processes of an app.
 */
package cn.norrovia.module.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.myinterface.ULIApplication;

public class ApplicationULAdvTopon implements ULIApplication {
    private final static String TAG = "ApplicationULAdvTopon";

    /**
     * 如果有sdk的初始化就写在这里
     */
    public void onFakeCreate() {
        ULLog.i(TAG, "init sdk");

        //非主进程时为WebView数据目录设置进程名后缀
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = ULApplication.getMApplication().getPackageName();
            // The main process keeps the default directory, and any other process gets a suffix
            // equal to its own process name.
            if (!packageName.equals(processName)) {
                // This must happen before WebView is first used in this process, or the platform
                // throws an IllegalStateException.
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * LowMemory
     */
    public void onFakeLowMemory() {

    }

    /**
     * Terminate
     */
    public void onFakeTerminate() {

    }

    public void onFakeConfigurationChanged(Configuration newConfig) {

    }

    public void onFakeAttachBaseContext(Context base) {

    }

    /**
     * onTrimMemory
     */
    public void onFakeTrimMemory(int level) {

    }
}
