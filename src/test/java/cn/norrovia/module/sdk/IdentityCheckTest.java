/*
 * Robolectric tests of the real-name module and its play-time rules, through ULIdentityTool,
 * ULCountTool and the dialogs they open. setUp stops IdentityServers, so every server call fails.
 * start() enables the check in mode 0, applies key/value overrides, records callback data in
 * `heard` and starts the game. Tests look at the latest dialog, toasts, the "identityInfo"
 * preferences, and TestSupport.exits and gameCalls. Time rules are pinned with
 * TestSupport.atLocalTime or by writing ULIdentityTool's currentServerTimeMillis. tearDown moves
 * to 23:00, then interrupts and joins each play-time checker thread before TestSupport.tearDown.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.*;

import android.app.*;
import android.os.Looper;
import android.widget.EditText;

import cn.norrovia.TestSupport;
import cn.norrovia.base.ULConfig;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.icheck.*;
import cn.norrovia.module.sdk.icheck.ULIdentityTool.IdentityInfo;
import cn.norrovia.utils.CPResourceUtil;

import com.eclipsesource.json.*;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.InetAddress;
import java.time.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The real-name module as the SDK starts it; the servers it calls are unreachable. */
@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest {
    static final String NAME = "张三";
    final List<Object> heard = new CopyOnWriteArrayList<>(); // eventIdentityCheckCallBack data, listener results
    Activity game;

    @Before
    public void setUp() throws Exception {
        standin.IdentityServers.stop(); // these tests need the servers unreachable
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.atLocalTime(23, 0); // at curfew the play-time checkers started here show their notice and stop
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The checker threads are not held anywhere, so they are found by the text of their
            // stacks; each join waits at most 5 s.
            if (Arrays.toString(t.getStackTrace()).contains("EntertainTimeCheckThread")) { t.interrupt(); t.join(5000); }
        }
        TestSupport.tearDown();
    }

    /**
     * ID numbers are built by TestSupport from a birth date and a sequence number.
     */
    static String id(LocalDate birth, int seq) { return TestSupport.idNumber(birth, seq); }

    /**
     * Born n years and 40 days ago, so the age is n whatever today is; aged(30) gives age 30.
     */
    static String aged(int years) { return id(LocalDate.now().minusYears(years).minusDays(40), 1); }
    /**
     * Epoch milliseconds of a local time on the given day, in the system zone.
     */
    static long at(LocalDate day, int h, int m, int s) { return day.atTime(h, m, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    static ULIdentityTool tool() { return ULIdentityTool.getInstance(); }
    static java.lang.reflect.Field clock() throws NoSuchFieldException {
        java.lang.reflect.Field clock = ULIdentityTool.class.getDeclaredField("currentServerTimeMillis");
        clock.setAccessible(true);
        return clock;
    }
    static void idle() { ShadowLooper.idleMainLooper(); }
    /**
     * Holds only if there was exactly one exit, with status 0, and the game received the exitGame
     * call with code 1.
     */
    static boolean exited() { return TestSupport.exits.equals(List.of(0)) && TestSupport.gameCalls.contains("/c/exitGame {\"code\":1}"); }
    static Dialog latest() { return ShadowDialog.getLatestDialog(); }
    /**
     * The `+ ""` turns a null message into "null" instead of throwing.
     */
    static String msg(Dialog d) { return Shadows.shadowOf((AlertDialog) d).getMessage() + ""; }
    /**
     * Clears all shared state so one test can run several start-ups.
     */
    void restart() throws Exception { TestSupport.reset(); ShadowDialog.reset(); ShadowToast.reset(); heard.clear(); }

    static void store(String name, String number) {
        // commit() writes synchronously, so the next load sees the stored identity.
        RuntimeEnvironment.getApplication().getSharedPreferences("identityInfo", 0).edit().putString("name", name).putString("identityNumber", number).commit();
    }

    static void await(BooleanSupplier ok) throws InterruptedException {
        // Up to 100 rounds of idling and 50 ms sleeps, about 5 s, then a last idle before the
        // assert.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
        idle();
        assertTrue(ok.getAsBoolean());
    }

    /** Check on, mode 0, then the given config; the game starts. */
    void start(Object... kv) {
        JsonObject c = ULConfig.getConfigJsonObject().set("s_sdk_identity_check_enable", "1").set("s_sdk_identity_check_mode", "0");
        // Arguments come in key/value pairs. JsonValues are set as they are and strings are
        // wrapped, so a later pair overrides the enable and mode defaults.
        for (int i = 0; i < kv.length; i += 2) c.set((String) kv[i], kv[i + 1] instanceof JsonValue v ? v : Json.value((String) kv[i + 1]));
        // Registered before the game starts, so callbacks sent during start-up are recorded too.
        ULEventDispatcher.getInstance().addEventListener("eventIdentityCheckCallBack", 0, e -> heard.add(e.data));
        game = TestSupport.startGame();
    }

    /** Nothing stored: the identity dialog that follows the dismissed notice. */
    Dialog openForced(Object... kv) {
        start(kv);
        // Dismissing the first dialog, the notice, opens the identity dialog once the looper
        // idles.
        latest().dismiss();
        idle();
        tool().registerIdentityCheckListener(new ULIdentityTool.ULIdentityCheckListener() {
            // Success records the ID number and failure the message, both in `heard`.
            public void onSuccess(IdentityInfo info) { heard.add(info.getIdentityNumber()); }
            public void onFailed(String msg) { heard.add(msg); }
        });
        return latest();
    }

    String str(String name) { return game.getString(CPResourceUtil.getStringId(game, "ul_identity_check_anti_addiction_" + name)); }
    EditText field(Dialog d, String name) { return d.findViewById(CPResourceUtil.getId(game, "ul_et_identity_" + name)); }
    String stored() { return tool().loadIdentityInfo(game).getIdentityNumber(); }

    void click(Dialog d, String button) { d.findViewById(CPResourceUtil.getId(game, "ul_btn_identity_check_" + button)).performClick(); idle(); }

    void submit(Dialog d, String name, String number) { field(d, "name").setText(name); field(d, "number").setText(number); click(d, "submit"); }

    void dispatch(String event) { ULEventDispatcher.getInstance().dispatchEventWith(event, null); idle(); }

    @Test
    public void startShowsNoticeThenForcedDialog_orStoredIdentitysRules() throws Exception {
        start();
        // With nothing stored, the first dialog is the notice.
        assertEquals(str("notice"), msg(latest()));
        latest().dismiss();
        idle();
        assertTrue(latest().isShowing() && field(latest(), "name") != null);

        restart();
        TestSupport.atLocalTime(12, 0);
        store(NAME, aged(12));
        // The only holiday is in 2000, so noon today is outside play time.
        start("o_sdk_identity_check_holiday_config", Json.parse("{\"2000\":{\"1\":[1]}}")); // no dated holiday
        await(() -> latest() != null && heard.stream().anyMatch(h -> (h + "").startsWith("今日游戏时间不足"))); // the checker runs
        // Only one dialog was shown, the forbidden notice, with no notice or identity dialog
        // before it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(str("forbidden_time_notice"), msg(latest()));
        // A minor's daily maximum is 5400000 ms, 90 minutes.
        assertEquals(5400000, ULCountTool.getInstance().get("entertain_time_limit_on_day", "countMaxMap"));
    }

    @Test
    public void modeZeroSubmit_rejectsBadInputWithItsToast_savesValidIdentity() {
        Dialog d = openForced();
        String ok = aged(30);
        // Each case is name, number and expected toast. The last one swaps the check digit for 1
        // if it is "0" and for 0 otherwise, so it always differs.
        String[][] cases = {{"", "", "姓名与身份证号不能为空"}, {"", ok, "姓名不能为空"}, {NAME, "", "身份证号不能为空"},
                {NAME, ok.substring(0, 15), "不支持15位身份证号"}, {NAME, ok.substring(0, 17) + (ok.endsWith("0") ? 1 : 0), "身份证号不合法"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            submit(d, c[0], c[1]);
            // Each bad case toasts with the "实名认证:" prefix, leaves the dialog open and stores
            // nothing.
            assertTrue(c[2], ShadowToast.showedToast("实名认证:" + c[2]) && d.isShowing() && stored().isEmpty());
        }
        field(d, "name").setText("张a三");
        idle();
        // The non-Chinese character is removed from the field as it is typed, and a toast says
        // why.
        assertEquals(NAME, field(d, "name").getText().toString());
        assertEquals("请输入中文字符", ShadowToast.getTextOfLatestToast());

        submit(d, NAME, ok);
        IdentityInfo info = tool().loadIdentityInfo(game);
        // Age 30 gives identity type 2.
        assertEquals(List.of(ok, NAME, 30, 2), List.of(info.getIdentityNumber(), info.getName(), info.getAge(), info.getIdentityType()));
        assertFalse(d.isShowing());
        // Only the success listener fired, with the stored number.
        assertEquals(List.of(ok), heard);
        assertEquals("实名认证:成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServer_modeOneFails_modeThreeFallsBackToLegality() throws Exception {
        String number = aged(30);
        Dialog one = openForced("s_sdk_identity_check_mode", "1");
        submit(one, NAME, number);
        // Mode 1 needs a server, so with none reachable it toasts a network error and keeps the
        // dialog.
        await(() -> ShadowToast.showedToast("实名认证:网络异常，请检查网络设置"));
        assertTrue(one.isShowing() && stored().isEmpty());

        restart();
        Dialog three = openForced("s_sdk_identity_check_mode", "3");
        submit(three, NAME, number);
        // Mode 3 falls back to the local legality check and saves the identity.
        await(() -> heard.contains(number));
        assertTrue(number.equals(stored()) && !three.isShowing() && ShadowToast.showedToast("实名认证:成功"));
    }

    @Test
    public void closeOfForcedDialogExits_cancelPlaysOnAsTourist() throws Exception {
        TestSupport.atLocalTime(12, 0);
        // Closing the forced dialog is expected to end in a SecurityException, with exited()
        // holding.
        try { click(openForced(), "close"); fail(); } catch (SecurityException exitRefused) { assertTrue(exited()); }

        restart();
        Dialog d = openForced();
        click(d, "cancel");
        assertFalse(d.isShowing() || game.isFinishing() || !TestSupport.exits.isEmpty());
        // Cancelling reports the cancel to the listener and keeps the game running.
        assertTrue(heard.contains("用户取消实名认证"));
        // The tourist limit is 3600000 ms, 60 minutes.
        assertEquals(3600000, ULCountTool.getInstance().get("entertain_time_limit_by_15_day", "countMaxMap"));
        dispatch("eventShowIdentityDialog"); // opened later, not forced: close keeps the game
        click(latest(), "close");
        assertTrue(TestSupport.exits.isEmpty());
    }

    @Test
    public void eventsStatusFieldsCopUpdateDisposeAndDialog() {
        // With the check off, start-up opens no dialog, which the null latest() below confirms.
        start("s_sdk_identity_check_enable", "0", "s_sdk_identity_check_mode", "2");
        dispatch("eventCheckIdentityStatus");
        String number = aged(30), fields = "identityNumber=" + number + "\nname=" + NAME + "\nage=30\nidentityType=2\n";
        store(NAME, number);
        dispatch("eventCheckIdentityStatus");
        dispatch("eventLoadIdentityInfo");
        // The status is unverified before storing and lists the fields after. The load event sends
        // the same fields without the status prefix.
        assertEquals(List.of("未实名认证", "已实名认证:\n" + fields, fields), heard);
        assertNull(latest());

        ULConfig.getConfigJsonObject().set("s_sdk_identity_check_enable", "1");
        dispatch("eventOnCopUpdate"); // init in mode 2 reports online
        dispatch("eventDisposeModule");
        assertEquals(List.of("实名认证上报用户数据:1", "实名认证上报用户数据:0"), ShadowLog.getLogsForTag("ULOfficialAuthentication").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("实名认证上报")).toList());
        dispatch("eventShowIdentityDialog");
        // The dialog opened later is prefilled with the stored number.
        assertEquals(number, field(latest(), "number").getText().toString());
    }

    @Test
    public void minorSeesRemainingTimeAndAgeBand_thenHourEndsAndGameExits() throws Exception {
        // Each case is an age and its charge-notice band. Today is set as a weekly holiday, so
        // 20:30 is play time.
        for (String[] c : new String[][]{{"7", "below_8"}, {"17", "16_to_17"}, {"12", "8_to_15"}}) {
            restart();
            TestSupport.atLocalTime(20, 30);
            store(NAME, aged(Integer.parseInt(c[0])));
            start("a_sdk_identity_check_week_holidays", new JsonArray().add(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
            await(() -> latest() != null);
            // The notice is the formatted remaining time, a blank line, then the age band's charge
            // notice.
            assertEquals(String.format(str("remain_game_time_notice"), tool().getRemainTime()) + "\n\n" + str(c[1] + "_years_old_charge_notice"), msg(latest()));
        }
        // The server time request failed and was logged.
        assertTrue(ShadowLog.getLogsForTag("ULIdentityTool").stream().anyMatch(l -> l.msg.startsWith("onFailure:")));
        TestSupport.atLocalTime(21, 30);
        // At 21:30 the next one-second tick replaces the notice with the forbidden one, and
        // dismissing it exits the game.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(str("forbidden_time_notice"), msg(latest()));
        try { latest().dismiss(); idle(); fail(); } catch (SecurityException exitRefused) { assertTrue(exited()); }
    }

    @Test
    public void timeServerErrorFallsBackToTheDeviceClock_aResubmitKeepsOneClock() throws Exception {
        TestSupport.atLocalTime(20, 30);
        // A local server answers the time request with 503.
        MockWebServer time = new MockWebServer();
        time.enqueue(new MockResponse().setResponseCode(503));
        time.start(InetAddress.getByName("127.0.0.1"), 80);
        String minor = aged(12);
        store(NAME, minor);
        start("a_sdk_identity_check_week_holidays", new JsonArray().add(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
        await(() -> latest() != null);
        time.shutdown();
        // Even with the error, the remaining-time notice appears, worked out from the device
        // clock.
        assertTrue(msg(latest()), msg(latest()).startsWith(String.format(str("remain_game_time_notice"), tool().getRemainTime())));

        Dialog notice = latest();
        dispatch("eventShowIdentityDialog");
        submit(latest(), NAME, minor); // 您已实名: the rules start again
        // The resubmit leads to a new alert dialog.
        await(() -> latest() != notice && latest() instanceof AlertDialog);
        Thread.sleep(200);
        long before = clock().getLong(tool());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of idling advances the clock by exactly 1000 ms, so only one ticker runs
        // after the resubmit.
        assertEquals(before + 1000, clock().getLong(tool()));
    }

    @Test
    public void legalityAndAgeFromTheNumber() {
        LocalDate today = LocalDate.now();
        // Born exactly 18 years ago gives age 18 and type 2; one day later gives 17 and type 1. An
        // empty number gives age -1 and type 0.
        IdentityInfo adult = new IdentityInfo(id(today.minusYears(18), 1), NAME), minor = new IdentityInfo(id(today.minusYears(18).plusDays(1), 1), NAME);
        assertEquals(List.of(18, 2, 17, 1, -1, 0), List.of(adult.getAge(), adult.getIdentityType(), minor.getAge(), minor.getIdentityType(),
                IdentityInfo.parseAge(""), new IdentityInfo("", "").getIdentityType()));
        start();
        String ok = aged(30), x = ok;
        // Steps the sequence until the check digit is X, so the X form is covered.
        for (int seq = 0; !x.endsWith("X"); seq++) x = id(today.minusYears(30), seq);
        // Only the first two cases are legal. The others have an empty name, a letter in front, 17
        // digits or a birth date in the future.
        String[][] cases = {{NAME, ok}, {NAME, x}, {"", ok}, {NAME, "A" + ok.substring(1)}, {NAME, ok.substring(0, 17)}, {NAME, id(today.plusYears(1), 1)}};
        for (int i = 0; i < cases.length; i++) {
            store(cases[i][0], cases[i][1]);
            assertEquals(cases[i][1], i < 2, tool().isCheckIdentity(game));
        }
    }

    @Test
    public void holidaysWeekHolidaysAndPlayTimeAroundTwenty() throws Exception {
        TestSupport.atLocalTime(12, 0);
        LocalDate today = LocalDate.now(), next = today.plusDays(1);
        // common ends as the first non-leap year after this year, and leap as the first leap year
        // after it.
        int y = today.getYear(), common = y + 1, leap = y + 1;
        while (Year.isLeap(common)) common++;
        while (!Year.isLeap(leap)) leap++;
        store(NAME, aged(12));
        // kept: April 30, Feb 29 of a leap year, tomorrow; skipped: year x, last year, month 13, April 31, Feb 29 of a common year
        start("a_sdk_identity_check_week_holidays", Json.parse("[\"" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "\"]"), "o_sdk_identity_check_holiday_config",
                Json.parse(String.format("{\"x\":{\"1\":[1]},\"%d\":{\"6\":[1]},\"%d\":{\"13\":[1],\"4\":[30,31],\"2\":[29]},\"%d\":{\"2\":[29]},"
                        + "\"%tY\":{\"%<tm\":[%<te]}}", y - 1, common, leap, next)));
        String[] days = {common + "-04-30", leap + "-02-29", next + "", y - 1 + "-06-01", common + "-05-01", common + "-03-01", common + 1 + "-01-01"};
        // Only the first three days are holidays: a dated holiday in a listed year, a leap day in
        // a leap year, and tomorrow.
        for (int i = 0; i < days.length; i++) assertEquals(days[i], i < 3, tool().isHoliday(at(LocalDate.parse(days[i]), 12, 0, 0)));

        await(() -> latest() != null); // the device clock is taken (the forbidden notice at noon)
        // Each case is a time, whether it is play time, and the minutes left, rounded up, until
        // 21:00. Today is a weekly holiday and tomorrow a dated one. The day after has 30 minutes
        // left at 20:30 but is not play time.
        long[][] cases = {{at(today, 19, 59, 59), 0, 0}, {at(today, 20, 0, 0), 1, 60}, {at(today, 20, 59, 59), 1, 1}, {at(today, 21, 0, 0), 0, 0},
                {at(next, 20, 30, 0), 1, 30}, {at(today.plusDays(2), 20, 30, 0), 0, 30}};
        for (long[] c : cases) {
            clock().setLong(tool(), c[0]);
            assertEquals(c[0] + "", List.of(c[1] == 1, (int) c[2]), List.of(tool().isOnPlayTime(), tool().getRemainTime()));
        }
    }
}
