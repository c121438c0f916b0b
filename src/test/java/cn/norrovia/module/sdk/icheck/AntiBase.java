package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.app.*;
import android.view.*;
import android.widget.TextView;

import cn.norrovia.TestSupport;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULSharedInfo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.*;

import java.time.LocalDate;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The game started per identity at 12:00 local time, waits, dialogs, the float ball; the checker ended after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AntiBase {
    static final String DAY = ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_ON_DAY_KEY;
    static final String DAYS15 = ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Fixes the clock at noon, so every test sees the same time of day whatever hour the suite
        // runs, and "an hour ago" is still today.
        TestSupport.atLocalTime(12, 0);
    }

    /** Stops the checker, so that it counts nothing into later tests. */
    @After
    public void tearDown() throws Exception {
        // The checker singleton may never have been created in a test that did not start the game.
        Object check = TestSupport.get(ULEntertainTimeCheck.class, "instance");
        if (check != null) {
            ((ULEntertainTimeCheck) check).onPause();
        }
        // onPause only clears the run flag, and a pass may still be running. Joining each counting
        // thread, for up to 3 s, keeps it from posting counts into the next test's fresh state.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().endsWith("EntertainTimeCheckThread"))) {
                t.join(3000);
            }
        }
        TestSupport.tearDown();
    }

    /** A valid ID number of someone who turns {@code years} old in {@code daysToBirthday} days (0: today). */
    static String id(int years, int daysToBirthday) {
        // id(16, 0) is born exactly 16 years before today. id(8, 1) turns 8 tomorrow, so it is
        // still 7 today.
        return TestSupport.idNumber(LocalDate.now().plusDays(daysToBirthday).minusYears(years), 123);
    }

    /** A later launch of a fresh process: the identity is stored; the game is created (its onCreate starts the SDK), not yet resumed. */
    static void startAs(String number) {
        ULSharedInfo prefs = ULSharedInfo.getInstance();
        prefs.putString(RuntimeEnvironment.getApplication(), "identityInfo", "name", "张三");
        prefs.putString(RuntimeEnvironment.getApplication(), "identityInfo", "identityNumber", number);
        Robolectric.buildActivity(TestSupport.Game.class).create();
        // Runs the work the SDK posted during onCreate before the caller looks at it.
        ShadowLooper.idleMainLooper();
    }

    /** A first launch: the notice is read and the identity dialog cancelled. */
    static void startTourist() {
        Activity game = TestSupport.startGame();
        // The first dialog is the notice. Dismissing it leaves the identity dialog as the latest
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(CPResourceUtil.getId(game, "ul_btn_identity_check_cancel")));
    }

    static Activity game() {
        return NorroViaManager.getGameActivity();
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 4 s. The main looper is idled on each round because the
        // checker's thread posts its UI work there.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    static AlertDialog shown(String text) {
        // Concatenating with "" turns a null message into "null" instead of throwing.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && ("" + Shadows.shadowOf((AlertDialog) d).getMessage()).contains(text)).findFirst().orElse(null);
    }

    static AlertDialog awaitDialog(String text) throws InterruptedException {
        waitFor(text, () -> shown(text) != null);
        return shown(text);
    }

    static boolean identityDialogShown() {
        return ((Dialog) field(ULIdentityTool.getInstance(), "identityDialog")).isShowing();
    }

    /** Runs what ends in ULIdentityTool.exitGame: the game is told and the process asked to exit. */
    static void expectExit(Runnable action) {
        try {
            action.run();
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException refusedExit) {
            // TestSupport refuses System.exit
        }
        // Both must hold: exit code 0 for the process and code 1 in the game call.
        assertTrue(TestSupport.exits.contains(0) && TestSupport.gameCalls.contains("/c/exitGame {\"code\":1}"));
    }

    static int used(String key) {
        return (int) ULCountTool.getInstance().get(key, "countMap");
    }

    static Number max(String key) {
        return ULCountTool.getInstance().get(key, "countMaxMap");
    }

    /** Play time used in an earlier session of this period. */
    static void usedBefore(String key, int usedMs) {
        // The 15-day period is 15 * 86400000 = 1,296,000,000 ms, which still fits in an int. Mode
        // 1 is used for the day key and mode 5 for the others.
        ULCountTool.getInstance().setMax(key, 0, key.equals(DAY) ? 1 : 5, 15 * 86400000);
        ULCountTool.getInstance().post(key, usedMs);
    }

    /** The running checker's next pass sees remainMs left, through the game's modify event (seconds). */
    static void remain(String key, int remainMs) {
        // Example: max 5,400,000, used 2,000,000, remain 600,000 gives (5,400,000 - 600,000 -
        // 2,000,000) / 1000 = 2800 s. Integer division drops any part of a second.
        ULEventDispatcher.getInstance().dispatchEventWith("evenModifyEntertainmentTime", ((int) max(key) - remainMs - used(key)) / 1000);
    }

    /** What the checker reports on each pass, from the first: call before the start. */
    static List<String> passes() {
        // Synchronized because the listener can add while the test thread reads.
        List<String> passes = Collections.synchronizedList(new ArrayList<>());
        ULEventDispatcher.getInstance().addEventListener("eventIdentityCheckCallBack", 100, e -> passes.add(String.valueOf(e.data)));
        return passes;
    }

    static View ball() {
        Object menu = field(ULIdentityTool.getInstance(), "floatMenu");
        // Null until the float menu exists.
        return menu == null ? null : (View) field(menu, "floatBallView");
    }

    static String ballText() {
        return ball() == null ? null : "" + ((TextView) ball().findViewById(CPResourceUtil.getId(game(), "ul_float_ball_remain_time"))).getText();
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
