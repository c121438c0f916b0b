/*
 * Mirrors the Application callbacks so module helpers can react to them. ULApplication calls each
 * method from the matching real callback.
 */
package cn.norrovia.base.myinterface;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 模块的Application回调，由ULApplication转发
 */
public interface ULIApplication {
    void onFakeAttachBaseContext(Context base);

    void onFakeCreate();

    void onFakeLowMemory();

    void onFakeTerminate();

    void onFakeConfigurationChanged(Configuration newConfig);

    void onFakeTrimMemory(int level);
}
