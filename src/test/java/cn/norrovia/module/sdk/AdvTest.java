/*
 * Robolectric tests of the ad modules. They cover how ULAdvTopon and ULAdvMToutiao start their
 * SDKs from config and route show events to ad objects by param, and how the native splash in
 * ULSplashActivity shows, reports clicks, counts down, skips and fails. Each test resets
 * TestSupport, sets config, starts the game, and checks TestSupport.gameCalls (the messages sent
 * to the game), toasts, views and FakeAdv.seen. The splash is built from the intent that the game
 * start launched. Because the SDK's timers run in real time, waitFor alternates idling the main
 * looper with short sleeps.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.norrovia.TestSupport;
import cn.norrovia.base.*;
import cn.norrovia.base.adv.*;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.application.ApplicationULAdvTopon;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.timer.schedule.ScheduledManager;

import com.anythink.core.api.ATSDK;
import com.bumptech.glide.request.GenericRequest;
import com.bytedance.msdk.api.*;
import com.eclipsesource.json.JsonObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdvTest {
    /**
     * KEY is the ad key formed as the class name, "_" and the param, the same form cycle() builds.
     * SHOW is the show data for ID.
     */
    private static final String ID = "b5f0000000001", KEY = "ULAdvToponNativeSplash_" + ID, SHOW = q("{'param':'" + ID + "'}");
    private static final String AD = q("{'title':'广告 " + ID + "','desc':'广告位 " + ID + " 的原生广告','url':'https://ad.invalid/" + ID
            + "/icon.png','targetTitle':'查看详情','adSource':'TopOn'}");
    private static final String NO_OBJECT = "该参数无对应的广告对象，请检查是否与cop配置的参数一致相应模板是否有正常使用"; // toast

    /** An ad object that the config can list; its arg is its key, so a show event for that key reaches it. */
    public static class FakeAdv extends ULAdvObjectBase {
        /**
         * Static and shared by every FakeAdv; setUp clears it so each test starts empty.
         */
        static final List<String> seen = new ArrayList<>();
        /**
         * The type is always "Inter", so only Inter show events of its module can reach it.
         */
        public FakeAdv(String key) { super(key, "Inter", key); }
        public void receiveInitState(boolean value) { seen.add("init " + value); }
        public void showAdv(JsonObject showData) { seen.add("show " + showData); }
        protected void receiveMainActivityCreate() { }
        protected void receiveSetVersion() { }
        protected void initAdv() { }
        public void onDisposeModule() { }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        FakeAdv.seen.clear();
    }

    @After
    public void tearDown() {
        ScheduledManager.getInstance().cancel("countDown"); // no tick of this test reaches the next one
        ScheduledManager.getInstance().cancel("onNativeSplashAdDismissedDelay");
        TestSupport.tearDown();
    }

    @Test
    public void toponInitsSdkTellsItsAdObjectsAndRoutesShowEvents() throws Exception {
        // The config lists the real splash for ID and a FakeAdv under ULAdvTopon; the nested class
        // is named by its binary name "AdvTest$FakeAdv".
        TestSupport.config("s_sdk_adv_topon_appid", "a-test", "s_sdk_adv_topon_appkey", "k-test", "o_sdk_adv_objects",
                json("{'ULAdvTopon':{'ULAdvToponNativeSplash':['" + ID + "'],'AdvTest$FakeAdv':['ULAdvToponInter_p1']}}"));
        TestSupport.startGame();
        // The app id and key set on ATSDK come straight from the config.
        assertEquals("a-test k-test", TestSupport.get(ATSDK.class, "appId") + " " + TestSupport.get(ATSDK.class, "appKey"));
        assertNotNull(ULAdvTopon.getNativeManager().getProviderByParam(ID));
        // The Inter show reaches FakeAdv; NativeEmbed has no object for p1 and toasts.
        routesShowEvents("eventShowToponInterAdv", "eventShowToponNativeEmbedAdv");
    }

    @Test
    public void splashShowsTheAdReportsShowAndClickAndEndsAtZero() throws Exception {
        Activity game = TestSupport.startGame();
        // No config is set here, so the splash for ID is the one TestSupport provides by default.
        ULSplashActivity splash = showSplash(game).get();
        assertEquals("广告 " + ID + "|广告位 " + ID + " 的原生广告|TopOn|5s|0|0", text(splash, "ul_native_title") + "|" + text(splash, "ul_native_desc") + "|"
                + text(splash, "ul_native_ad_source") + "|" + text(splash, "ul_native_time_text") + "|" + view(splash, "ul_native_ad_source")
                .getVisibility() + "|" + view(splash, "ul_native_content_layout").getVisibility()); // 0: VISIBLE
        // The Glide request kept in the logo view's tag holds the icon URL in its private model
        // field.
        Field model = GenericRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        assertEquals("https://ad.invalid/" + ID + "/icon.png", model.get(view(splash, "ul_native_logo_image").getTag()));
        // Two calls in order: the open result, then the "show" lifecycle.
        assertEquals(List.of("/c/openNativeAdvResult " + q("{'code':1,'msg':'加载原生广告数据成功','advType':'splash','showData':") + SHOW
                + q(",'returnData':") + AD + "}", cycle("show", "展示广告成功", SHOW, AD)), TestSupport.gameCalls);

        assertNotNull(view(splash, "ul_native_logo_image").getBackground()); // the placeholder stays when the icon can't load
        TestSupport.gameCalls.clear();
        View ad = (View) view(splash, "ul_native_content_layout").getParent();
        // A down and an up at the same point make one click.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // a tap on the ad
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(List.of("/c/clickNativeAdvResult " + q("{'code':1,'msg':'点击成功','showData':") + SHOW + "}",
                cycle("click", "点击", SHOW, AD)), TestSupport.gameCalls);

        // The countdown ticks once per real second from "5s". It reaches "4s" within 2 s, then the
        // splash finishes at "0s" within 6 s, clears its static and leaves the game running.
        waitFor(() -> "4s".equals(text(splash, "ul_native_time_text")), 2000);
        assertFalse(splash.isFinishing());
        waitFor(splash::isFinishing, 6000);
        assertEquals("0s", text(splash, "ul_native_time_text"));
        assertNull(ULSplashActivity.splashActivity);
        assertFalse(game.isFinishing());
    }

    @Test
    public void loadWithoutAnswerIn3sSkipsTheSplash() throws Exception {
        // create() alone does not idle the main looper, so the stand-in's load (posted to it) cannot answer
        ULSplashActivity splash = Robolectric.buildActivity(ULSplashActivity.class,
                shadowOf(TestSupport.startGame()).getNextStartedActivity()).create().get();
        // 3.3 s passes the 3 s load limit; the skip then finishes the splash.
        Thread.sleep(3300);
        waitFor(splash::isFinishing, 2000);
        // A skip carries "{}" as returnData because no ad data arrived.
        assertEquals(List.of(cycle("skip", "request time is too lang", SHOW, "{}")), TestSupport.gameCalls);
    }

    @Test
    public void failedLoadSkipsTheSplash() throws Exception {
        // An empty param makes the load fail at once, and the skip's advKey ends in "_".
        TestSupport.config("o_sdk_adv_objects", json("{'ULAdvTopon':{'ULAdvToponNativeSplash':['']}}"));
        assertTrue(buildSplash(TestSupport.startGame()).get().isFinishing());
        assertEquals(List.of(cycle("skip", "code:3001,desc:placement id is empty", q("{'param':''}"), "{}")), TestSupport.gameCalls);
    }

    @Test
    public void showBeforeSdkInitSkipsTheSplash() throws Exception {
        Activity game = TestSupport.startGame();
        // The splash object is marked as not initialised before the splash is built.
        ULAdvManager.getAdvObjectByAdvKey(KEY).receiveInitState(false);
        assertTrue(buildSplash(game).get().isFinishing());
        assertEquals(List.of(cycle("skip", "sdk未初始化，或初始化失败", SHOW, "{}")), TestSupport.gameCalls);
    }

    @Test
    public void countdownEndingWhilePausedKeepsTheSplashUntilSkip() throws Exception {
        ActivityController<ULSplashActivity> controller = showSplash(TestSupport.startGame());
        ULSplashActivity splash = controller.get();
        Field count = ULAdvToponNativeSplash.class.getDeclaredField("remainSeconds");
        count.setAccessible(true);
        // With remainSeconds at 1, the countdown ends on the next tick.
        count.set(ULAdvManager.getAdvObjectByAdvKey(KEY), 1); // the next tick is the last
        controller.pause();
        // While paused, the countdown still reaches "0s" but the splash does not close.
        waitFor(() -> "0s".equals(text(splash, "ul_native_time_text")), 2500);
        assertFalse(splash.isFinishing());
        controller.resume();
        // After resume, the skip tap closes it.
        view(splash, "ul_native_skip_text").performClick();
        waitFor(splash::isFinishing, 1500);
    }

    @Test
    public void repeatedSkipTapsJumpOnce() throws Exception {
        ULSplashActivity splash = showSplash(TestSupport.startGame()).get();
        long tap = System.currentTimeMillis();
        // Three taps in a row: the splash closes no earlier than 200 ms after the first tap.
        for (int i = 0; i < 3; i++) {
            view(splash, "ul_native_skip_text").performClick();
        }
        waitFor(splash::isFinishing, 1500);
        assertTrue(System.currentTimeMillis() - tap >= 200);
        // An extra 400 ms and an idle let any late jumps run; exactly one "calcCanJump:true" log
        // shows that the jump is decided once.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("ULSplashActivity").stream().filter(l -> l.msg.startsWith("calcCanJump:true")).count());
    }

    @Test
    public void mToutiaoInitsMediationSdkFromConfigAndRoutesShowEvents() throws Exception {
        JsonObject config = TestSupport.config("s_sdk_adv_toutiao_appid", "5000009", "app_name", "游戏",
                "o_sdk_adv_objects", json("{'ULAdvMToutiao':{'AdvTest$FakeAdv':['ULAdvMToutiaoInterVideo_p1']}}"));
        // "debug" drives both the ADN test flag and the debug log flag, as the "true true" below
        // shows.
        config.set("debug", true);
        TestSupport.startGame();
        assertEquals("5000009 游戏 true true", sdkConfig());
        routesShowEvents("eventShowMToutiaoInterVideoAdv", "eventShowMToutiaoInterAdv");

        config.set("debug", false);
        // Starting the module again re-reads the config, so both flags turn false.
        new ULAdvMToutiao().onInitModule();
        assertEquals("5000009 游戏 false false", sdkConfig());
        // getErrMsg uses the error's toString, or a fixed text for null.
        assertEquals("AdError{code=40001, message='no fill'}", ULAdvMToutiao.getErrMsg(new AdError(40001, "no fill")));
        assertEquals("未知错误", ULAdvMToutiao.getErrMsg(null));
    }

    @Test
    public void toponApplicationSetsWebViewDirSuffixOnlyOutsideTheMainProcess() throws Exception {
        Method suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix");
        suffix.setAccessible(true);
        // WebViewFactory's suffix getter is private, so reflection reads it.
        assertNull(suffix.invoke(null)); // the main process: the start's ApplicationULAdvTopon left it alone
        // In a process with the ":push" suffix, the application hook sets the WebView directory
        // suffix to the full process name.
        String process = RuntimeEnvironment.getApplication().getPackageName() + ":push";
        ShadowApplication.setProcessName(process); // Robolectric's next test has a new ActivityThread
        new ApplicationULAdvTopon().onFakeCreate();
        assertEquals(process, suffix.invoke(null));
        Field set = suffix.getDeclaringClass().getDeclaredField("sDataDirectorySuffix"); // a static of the sandbox
        set.setAccessible(true);
        set.set(null, null);
    }

    /** The splash that the game's init opened, once its ad shows. */
    private static ActivityController<ULSplashActivity> showSplash(Activity game) throws Exception {
        ActivityController<ULSplashActivity> controller = buildSplash(game);
        // The two calls are the open result and the show lifecycle, so by then the ad is on
        // screen.
        waitFor(() -> TestSupport.gameCalls.size() >= 2, 1000);
        return controller;
    }

    private static ActivityController<ULSplashActivity> buildSplash(Activity game) { // setup() idles the main looper
        return Robolectric.buildActivity(ULSplashActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private static String sdkConfig() {
        TTAdConfig c = TTMediationAdSdk.getAdConfig();
        // appId, app name, ADN test flag and debug log flag, space-separated.
        return c.getAppId() + " " + c.getAppName() + " " + c.isOpenAdnTest() + " " + c.isOpenDebugLog();
    }

    /**
     * Lets JSON be written with single quotes and no escapes.
     */
    private static String q(String s) { return s.replace('\'', '"'); }

    private static JsonObject json(String s) { return JsonObject.readFrom(q(s)); }

    /** FakeAdv (key "<main><type>_p1") heard the init; a show of its type reaches it, of another type toasts. */
    private static void routesShowEvents(String itsType, String otherType) {
        // So far only the init has reached it, with true.
        assertEquals("[init true]", FakeAdv.seen.toString());
        ULEventDispatcher.getInstance().dispatchEventWith(itsType, json("{'param':'p1'}"));
        ULEventDispatcher.getInstance().dispatchEventWith(otherType, json("{'param':'p1'}"));
        // The no-object toast is posted, so the looper must idle before it counts.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("init true", q("show {'param':'p1'}")), FakeAdv.seen);
        assertEquals(NO_OBJECT, ShadowToast.getTextOfLatestToast());
    }

    private static String cycle(String state, String msg, String show, String ad) {
        // Builds an expected "/c/advLifeCycle" call whose advKey ends in the show data's param;
        // for example, {"param":""} gives "ULAdvToponNativeSplash_".
        return "/c/advLifeCycle " + q("{'advKey':'ULAdvToponNativeSplash_" + json(show).get("param").asString() + "','state':'" + state
                + "','msg':'" + msg + "','showData':") + show + q(",'returnData':") + ad + "}";
    }

    /**
     * Finds a view by its resource name, resolved at run time.
     */
    private static View view(Activity a, String id) { return a.findViewById(CPResourceUtil.getId(a, id)); }

    private static String text(Activity a, String id) { return ((TextView) view(a, id)).getText().toString(); }

    /**
     * Unlike BooleanSupplier, this check may throw, so checks can use reflection.
     */
    private interface Check { boolean holds() throws Exception; }

    /** Idles the main looper until the check holds (timers of the SDK run in real time). */
    private static void waitFor(Check check, long ms) throws Exception {
        // Checks first; while the check fails it asserts the deadline has not passed, idles and
        // sleeps 50 ms. A check that already holds returns at once.
        for (long end = System.currentTimeMillis() + ms; !check.holds(); Thread.sleep(50)) {
            assertTrue("not within " + ms + " ms", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
