/*
 * Robolectric tests of the module-check screen MCULManager and its two panels: identity first,
 * then topon. setUp resets the shared state through TestSupport, starts the game in identity-check
 * mode "0", builds the screen and finds the panels by position. Tests find controls by type or by
 * their exact text, click them, and read the results from each panel's first-child TextView, from
 * toasts and from `heard`, which listen() fills from dispatcher events. tearDown cancels the
 * "setTimeName" schedule before TestSupport.tearDown.
 */
package cn.norrovia.module.modulecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.norrovia.TestSupport;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.icheck.ULCountTool;
import cn.norrovia.module.sdk.icheck.ULEntertainTimeCheck;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.timer.schedule.ScheduledManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleCheckTest {
    /**
     * The text a callback view shows while no callback has been recorded; both a tap and a long
     * press restore it.
     */
    private static final String HINT = "这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)";
    /**
     * The ULCountTool key under which the tourist's played time is kept in milliseconds; played()
     * reads it from "countMap".
     */
    private static final String PLAY_KEY = "entertain_time_limit_by_15_day";
    /**
     * Each entry is "<event name> <event data>", added in dispatch order, so tests compare entries
     * by index.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<MCULManager> screen;
    private ViewGroup identity;
    private ViewGroup topon;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.config("s_sdk_identity_check_mode", "0");
        TestSupport.startGame();
        // setup() runs create, start and resume and idles the main looper, so both panels exist
        // before the lookups below.
        screen = Robolectric.buildActivity(MCULManager.class).setup();
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        // The column must hold exactly two panels; if the layout changes, this fails here instead
        // of casting the wrong panel.
        assertEquals(2, column.getChildCount());
        identity = (ViewGroup) column.getChildAt(0);
        topon = (ViewGroup) column.getChildAt(1);
    }

    @After
    public void tearDown() {
        ScheduledManager.getInstance().cancel("setTimeName"); // no countdown tick reaches the next test
        TestSupport.tearDown();
    }

    @Test
    public void toponPanelShowsEachTypeWithItsParamAndTheCallback() {
        String[] labels = {"默认", "插屏", "视频", "横幅", "原生插屏", "原生横幅", "原生嵌入"};
        String[] keys = {"default", "Inter", "Video", "Banner", "NativeInter", "NativeBanner", "NativeEmbed"};
        assertTrue(views(topon, TextView.class).stream().anyMatch(v -> v.getText().toString().equals("topon广告")));
        Spinner types = views(topon, Spinner.class).get(0);
        assertEquals(labels.length, types.getAdapter().getCount());
        // A listener is registered for every type before any click, so entry i of `heard` belongs
        // to type i.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(labels[i], types.getAdapter().getItem(i));
            listen("eventShowTopon" + keys[i] + "Adv");
        }
        // The padded text checks trimming: each payload asserted below carries the param without
        // spaces.
        views(topon, EditText.class).get(0).setText(" b5f0000000001 ");
        // One selection and one click per type sends seven show events in all.
        for (int i = 0; i < keys.length; i++) {
            types.setSelection(i);
            button(topon, "展示").performClick();
        }
        for (int i = 0; i < keys.length; i++) {
            assertEquals("eventShowTopon" + keys[i] + "Adv {\"param\":\"b5f0000000001\",\"isModuleCheck\":true}", heard.get(i));
        }
        // The toasts are posted to the main looper, so they are only counted after it idles.
        ShadowLooper.idleMainLooper();
        assertEquals(keys.length - 1, ShadowToast.shownToastCount()); // 默认 opened the param's splash ad
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该参数无对应的广告对象"));

        // The topon callback event's data is written verbatim into the topon panel's callback
        // view.
        ULEventDispatcher.getInstance().dispatchEventWith("eventShowToponAdvCallBack", "{\"title\":\"t\"}");
        assertEquals("{\"title\":\"t\"}", callback(topon).getText().toString());
    }

    @Test
    public void defaultTypeShowsTheParamsSplashAdWithItsDataInThePanelOnly() {
        EditText param = views(topon, EditText.class).get(0);
        // "p0" has no ad object, so even the default type only toasts.
        param.setText("p0");
        button(topon, "展示").performClick(); // 默认
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该参数无对应的广告对象"));
        param.setText("b5f0000000001");
        TestSupport.gameCalls.clear();
        button(topon, "展示").performClick();
        // The default click started a ULSplashActivity; building it from that intent shows the ad,
        // and the ad data then reaches the panel.
        Robolectric.buildActivity(ULSplashActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        assertTrue(callback(topon).getText().toString().contains("\"title\":\"广告 b5f0000000001\""));
        // No call reaches the game, so a show from this screen is reported only in the panel.
        assertEquals(List.of(), TestSupport.gameCalls);
    }

    @Test
    public void statusShowsUnverifiedThenTheIdentityStoredThroughTheDialog() {
        TextView callback = callback(identity);
        button(identity, "检查实名状态").performClick();
        // Nothing is stored yet, so the status is the unverified text.
        assertEquals("未实名认证", callback.getText().toString());

        button(identity, "切换实名信息").performClick();
        // The dialog is shown through the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(id("ul_et_identity_name"))).setText("张三");
        ((EditText) dialog.findViewById(id("ul_et_identity_number"))).setText("11010519491231002X");
        dialog.findViewById(id("ul_btn_identity_check_submit")).performClick();
        // A submit with a valid name and number stores them and dismisses the dialog.
        assertFalse(dialog.isShowing());

        button(identity, "检查实名状态").performClick();
        String verified = callback.getText().toString();
        // The status lists the stored fields one per line. Only the start and the end are fixed,
        // because the age line between them depends on today's date.
        assertTrue(verified, verified.startsWith("已实名认证:\nidentityNumber=11010519491231002X\nname=张三\n"));
        assertTrue(verified, verified.endsWith("identityType=2\n"));

        // Branch: a long press shows every callback, a tap the latest one.
        callback.performLongClick();
        // A long press joins every callback so far, each followed by a newline: the unverified
        // status and then the verified one.
        assertEquals("未实名认证\n" + verified + "\n", callback.getText().toString());
        callback.performClick();
        assertEquals(verified, callback.getText().toString());
    }

    @Test
    public void callbackTextShowsTheHintWhileNoCallbackCame() {
        TextView callback = callback(identity);
        // Text set directly is not a callback, so with none recorded both gestures replace it with
        // HINT.
        callback.setText("x");
        callback.performClick();
        assertEquals(HINT, callback.getText().toString());
        callback.setText("x");
        callback.performLongClick();
        assertEquals(HINT, callback.getText().toString());
    }

    @Test
    public void plusAndMinusMoveATouristsPlayedTime() throws Exception {
        // The identity dialog's cancel keeps the tourist and starts the play-time checker. At
        // 23:00 it stops at its curfew check before counting, so only the buttons move the count.
        TestSupport.atLocalTime(23, 0);
        button(identity, "切换实名信息").performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(id("ul_btn_identity_check_cancel")).performClick();
        // The checker thread is read by reflection and joined for up to 10 s; once it has ended,
        // played time changes only through the buttons.
        Thread checker = (Thread) field(ULEntertainTimeCheck.getInstance(), "mCountThread");
        checker.join(10000);
        assertFalse(checker.isAlive());
        int played = played();

        // The field holds seconds: 30 becomes 30000 ms added by "加" and then taken away by "减".
        views(identity, EditText.class).get(0).setText("30");
        button(identity, "加").performClick();
        assertEquals(played + 30000, played());
        button(identity, "减").performClick();
        assertEquals(played, played());
    }

    @Test
    public void onlyMultiplesOfTenAreSentAndAnEmptyFieldSendsZero() {
        listen("evenModifyEntertainmentTime");
        EditText time = views(identity, EditText.class).get(0);
        // 25 is not a multiple of ten, so the click only toasts and sends no event.
        time.setText("25");
        button(identity, "减").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请输入10的倍数", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());

        // An empty field counts as 0 and is still sent.
        time.setText("");
        button(identity, "加").performClick();
        assertEquals(List.of("evenModifyEntertainmentTime 0"), heard);
    }

    @Test
    public void closingTheScreenRemovesEachPanel() {
        // Both panels' callback listeners exist while the screen lives.
        assertTrue(ULEventDispatcher.getInstance().eventsMap.containsKey("eventIdentityCheckCallBack"));
        assertTrue(ULEventDispatcher.getInstance().eventsMap.containsKey("eventShowToponAdvCallBack"));
        // Destroying the screen removes both listeners, empties each panel and clears
        // MCULManager.sActivity.
        screen.pause().stop().destroy();
        assertFalse(ULEventDispatcher.getInstance().eventsMap.containsKey("eventIdentityCheckCallBack"));
        assertFalse(ULEventDispatcher.getInstance().eventsMap.containsKey("eventShowToponAdvCallBack"));
        assertEquals(0, identity.getChildCount());
        assertEquals(0, topon.getChildCount());
        assertNull(MCULManager.sActivity);
    }

    private void listen(String name) {
        // Records every dispatch of the named event in `heard`.
        ULEventDispatcher.getInstance().addEventListener(name, 0, event -> heard.add(name + " " + event.data));
    }

    private int played() {
        // ULCountTool returns an Object, which is unboxed here as an int.
        return (int) ULCountTool.getInstance().get(PLAY_KEY, "countMap");
    }

    private int id(String name) {
        // Resolves a resource id from its name at run time, against the screen.
        return CPResourceUtil.getId(screen.get(), name);
    }

    private static TextView callback(ViewGroup panel) {
        // Each panel keeps its callback TextView as its first child.
        return (TextView) panel.getChildAt(0);
    }

    private static Button button(View root, String text) {
        // Takes the first Button whose text matches exactly; get() throws when none matches, so a
        // missing button fails the test.
        return views(root, Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * Depth-first, pre-order search that includes the root, so results follow layout order and
     * get(0) is the first match in the tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class, not in its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
