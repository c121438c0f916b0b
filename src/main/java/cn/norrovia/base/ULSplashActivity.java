/*
 * Hosts a splash ad and closes itself when that ad ends. onCreate records itself in the static
 * splashActivity and shows either the configured splash ad object or the one named by the advKey
 * extra. Ad code later calls calcCanJump(true), directly or through ULAdvManager's skip report,
 * which finishes that page. The static paused flag follows onResume and onPause, so other code can
 * tell whether the page is in front.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;

import com.eclipsesource.json.JsonObject;

/**
 * 开屏页：展示配置中的开屏广告，广告结束后回到游戏
 */
public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";
    /**
     * Static so ad callbacks with no reference to the page can finish it. It is cleared after
     * finishing, so a second calcCanJump does nothing.
     */
    public static Activity splashActivity;
    private static boolean paused = false;
    private static boolean splashShown = false;

    public static boolean isPaused() {
        return paused;
    }

    public static void setSplashShown(boolean shown) {
        splashShown = shown;
    }

    /**
     * @param canJump 开屏广告是否已结束
     */
    public static void calcCanJump(boolean canJump) {
        ULLog.i(TAG, "calcCanJump:" + canJump + ",splashShown:" + splashShown);
        if (canJump && splashActivity != null) {
            splashActivity.finish();
            splashActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        // Reset for each new page; it becomes true again only through setSplashShown.
        splashShown = false;
        // 广告模块打开时（如模块检查页面）带着要展示的广告对象与展示数据
        String advKey = getIntent().getStringExtra("advKey");
        ULAdvObjectBase advObject = advKey == null ? ULAdvManager.getSplashAdvObject() : ULAdvManager.getAdvObjectByAdvKey(advKey);
        if (advObject == null) {
            // With no ad object the page finishes at once and the game is shown again.
            calcCanJump(true);
            return;
        }
        JsonObject showData = new JsonObject();
        // For the configured splash, the show data is built here as {"param": arg}. A launch with
        // advKey supplies its own show data in the showData extra instead.
        showData.add("param", advObject.getArg());
        advObject.showAdv(advKey == null ? showData : JsonObject.readFrom(getIntent().getStringExtra("showData")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this page, so destroying an older page cannot drop
        // a newer one.
        if (splashActivity == this) {
            splashActivity = null;
        }
    }
}
