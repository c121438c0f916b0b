/*
 * Runs ULIdentityTool.checkIdentity in mode 2 (ULOfficialAuthentication), mode 1 (ULTencentCloud)
 * and mode 3 (ULTencentCloud first, then a number check), against local servers from
 * IdentityServers, with MockWebServer taking over where a fixed answer sequence or a failure is
 * needed. setUp saves the static ULOfficialAuthentication.HOST and ULTencentCloud's private
 * secretKey, and tearDown restores both, since tests overwrite them. Each test launches the game
 * with start, submits through check, then polls with await, because answers arrive on OkHttp
 * threads and their effects are posted to the main looper. Results are read from toasts, the saved
 * identity, the forms the servers received and the ULIdentityTool log tag.
 */
package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import cn.norrovia.TestSupport;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.sdk.R;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.IdentityServers;

/** The online identity checks (official platform, Tencent Cloud, time server) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class OnlineIdentityCheckTest {
    /**
     * Fixed when the class loads: someone 30 years old today.
     */
    private static final String ADULT = id(LocalDate.now().minusYears(30));
    private IdentityServers servers;
    private MockWebServer mock;
    private String host;
    private Object secret;
    private ULIdentityTool tool;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        servers = IdentityServers.start();
        host = ULOfficialAuthentication.HOST;
        // Read through reflection because secretKey is private; tearDown writes this value back.
        secret = secretKey().get(ULTencentCloud.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        IdentityServers.stop();
        if (mock != null) {
            mock.shutdown();
        }
        // Points HOST back at IdentityServers for later tests after one that redirected it to the
        // mock.
        ULOfficialAuthentication.HOST = host;
        secretKey().set(ULTencentCloud.getInstance(), secret);
        TestSupport.tearDown();
    }

    @Test
    public void officialValidIdentityIsSavedAndReportedWithItsPi() throws Exception {
        start(2);
        AtomicReference<ULIdentityTool.IdentityInfo> heard = listen();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leaves the notice; idling lets the identity dialog open before it is
        // taken as the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ul_et_identity_name)).setText("张三");
        ((EditText) dialog.findViewById(R.id.ul_et_identity_number)).setText(ADULT);
        dialog.findViewById(R.id.ul_btn_identity_check_submit).performClick();

        // Waits for both the listener and the /postdata report carrying a pi, since the report is
        // sent after the success asynchronously.
        await(() -> heard.get() != null && form("/postdata").containsKey("pi"));
        assertSaved("张三", ADULT);
        assertFalse(dialog.isShowing());
        assertEquals(ADULT, heard.get().getIdentityNumber());
        assertEquals("1", form("/postdata").get("bt"));
        assertFalse(ULOfficialAuthentication.getPi().isEmpty());
        // The reported pi must be the one ULOfficialAuthentication kept from the register answer.
        assertEquals(ULOfficialAuthentication.getPi(), form("/postdata").get("pi"));
    }

    @Test
    public void officialRejectionIsQueriedAndShownNotSaved() throws Exception {
        start(2);
        check("Tom", ADULT);
        // The toast prefixes the server's message with 实名认证:.
        assertEquals("实名认证:姓名不合法", toast());
        assertEquals(ADULT, form("/userregister").get("idNumber"));
        // Even a rejected register leads to a /registerquery call.
        assertNotNull(servers.lastForm("/registerquery"));
        assertFalse(tool.isCheckIdentity(game));
    }

    @Test
    public void officialInAuthIsQueriedOnTheNextSubmit() throws Exception {
        start(2);
        // Answers are served in order: the register gets code 2 (in progress), the next submit's
        // query gets code 1 with pi "x", and the last answers the report.
        mock = new MockWebServer();
        mock.enqueue(new MockResponse().setBody("{\"code\":2,\"msg\":\"认证中\"}"));
        mock.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"ok\",\"pi\":\"x\"}"));
        mock.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"上报成功\"}"));
        mock.start();
        // The trailing slash is stripped because request paths are appended starting with "/".
        ULOfficialAuthentication.HOST = mock.url("").toString().replaceAll("/$", "");

        check("张三", ADULT);
        assertEquals("实名认证:认证中", toast());
        // Code 2 marks the number as in progress and saves nothing.
        assertTrue(ULOfficialAuthentication.isInAuth(ADULT));
        assertFalse(tool.isCheckIdentity(game));
        assertEquals("/userregister", mock.takeRequest().getPath());

        // A second submit for a number in progress queries /registerquery instead of registering
        // again, and success clears the in-progress mark.
        check("张三", ADULT);
        assertSaved("张三", ADULT);
        assertEquals("/registerquery", mock.takeRequest().getPath());
        assertEquals("x", ULOfficialAuthentication.getPi());
        assertFalse(ULOfficialAuthentication.isInAuth(ADULT));
    }

    @Test
    public void tencentValidIdentityIsSaved() throws Exception {
        start(1);
        check("张三", ADULT);
        assertEquals("实名认证:成功", toast());
        assertSaved("张三", ADULT);
        // Neither the number nor the name may appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(ADULT) || l.msg.contains("张三")));
    }

    @Test
    public void tencentUnreadableAnswerIsANetworkError() throws Exception {
        start(1);
        IdentityServers.stop();
        mock = new MockWebServer();
        mock.useHttps(IdentityServers.serverTls().getSocketFactory(), false);
        mock.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        mock.start(InetAddress.getByName("127.0.0.1"), 443);
        check("张三", ADULT);
        assertEquals("实名认证:网络异常，请检查网络设置", toast());
    }

    @Test
    public void tencentMismatchShowsTheDescription() throws Exception {
        start(1);
        check("Tom", ADULT);
        assertEquals("实名认证:姓名非法", toast());
        assertFalse(tool.isCheckIdentity(game));
    }

    @Test
    public void tencentWrongSecretKeyShowsTheError() throws Exception {
        start(1);
        // Overwrites the private key through reflection; tearDown restores the saved one.
        secretKey().set(ULTencentCloud.getInstance(), "wrong-key");
        check("张三", ADULT);
        assertEquals("身份信息验证出错", toast());
        assertFalse(tool.isCheckIdentity(game));
    }

    @Test
    public void tencentFirstSucceedsThroughTheService() throws Exception {
        start(3);
        check("张三", ADULT);
        assertEquals("实名认证:成功", toast());
        // The service's request form must carry the number as IdCard, and the log shows its code=0
        // answer.
        assertEquals(ADULT, form("/").get("IdCard"));
        assertTrue(logged("code=0;"));
        assertSaved("张三", ADULT);
    }

    @Test
    public void tencentFirstSucceedsOnALegalNumberWhenTheServiceFails() throws Exception {
        start(3);
        // The failing service logs onError:, yet mode 3 still saves because the number itself is
        // legal.
        secretKey().set(ULTencentCloud.getInstance(), "wrong-key");
        check("张三", ADULT);
        assertEquals("实名认证:成功", toast());
        assertTrue(logged("onError:"));
        assertSaved("张三", ADULT);
    }

    @Test
    public void minorReadsTimeAndHolidayFromTheTimeServer() throws Exception {
        // Pins the local clock at 20:30 before the minor, 10 years old today, is checked.
        TestSupport.atLocalTime(20, 30);
        DayOfWeek day = LocalDate.now().getDayOfWeek();
        String minor = id(LocalDate.now().minusYears(10));
        start(3);
        check("李四", minor);
        // Ready once the time server's answer is logged and the latest dialog bears the notice
        // title.
        await(() -> logged("onResponse:") && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && game.getString(R.string.ul_identity_check_notice_title).equals(
                        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));

        // The holiday flag read from the time server matches a weekend on this date.
        assertEquals(day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY, tool.isHolidayByServer());
        // seconds read as seconds: the server clock says 20:30 (20:31 if the minute turned)
        assertTrue(String.valueOf(tool.getRemainTime()), tool.getRemainTime() == 30 || tool.getRemainTime() == 29);
        String notice = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Which notice applies depends on isOnPlayTime; in play time only the text before the
        // first %d is compared, since the minutes vary.
        String expected = tool.isOnPlayTime()
                ? game.getString(R.string.ul_identity_check_anti_addiction_remain_game_time_notice).split("%d")[0]
                : game.getString(R.string.ul_identity_check_anti_addiction_forbidden_time_notice);
        assertTrue(notice, notice.startsWith(expected));
    }

    private void start(int mode) {
        // The mode is configured before the game starts, and the tool must report the same mode
        // back.
        TestSupport.config("s_sdk_identity_check_mode", mode);
        game = TestSupport.startGame();
        assertSame(game, NorroViaManager.getGameActivity());
        tool = ULIdentityTool.getInstance();
        assertEquals(mode, tool.getIdentityCheckMode());
    }

    private void check(String name, String number) {
        // Clears earlier toasts so toast() sees only this check's.
        ShadowToast.reset();
        tool.checkIdentity(NorroViaManager.getGameActivity(), name, number, tool.getIdentityCheckMode());
    }

    private AtomicReference<ULIdentityTool.IdentityInfo> listen() {
        AtomicReference<ULIdentityTool.IdentityInfo> heard = new AtomicReference<>();
        tool.registerIdentityCheckListener(new ULIdentityTool.ULIdentityCheckListener() {
            @Override
            public void onSuccess(ULIdentityTool.IdentityInfo info) {
                heard.set(info);
            }

            @Override
            public void onFailed(String msg) {
            }
        });
        return heard;
    }

    /** The first toast shown after the last check. */
    private static String toast() throws InterruptedException {
        await(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the save: some paths toast before they save. */
    private void assertSaved(String name, String number) throws InterruptedException {
        // Polls because some paths toast before they save, then compares the stored name and
        // number.
        await(() -> tool.isCheckIdentity(game));
        ULIdentityTool.IdentityInfo saved = tool.loadIdentityInfo(game);
        assertEquals(name, saved.getName());
        assertEquals(number, saved.getIdentityNumber());
    }

    private Map<String, String> form(String path) {
        Map<String, String> form = servers.lastForm(path);
        // A path no request reached gives an empty map, so get returns null instead of throwing.
        return form == null ? Map.of() : form;
    }

    private static boolean logged(String prefix) {
        // Only messages under the ULIdentityTool tag count, matched by prefix.
        return ShadowLog.getLogsForTag("ULIdentityTool").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    private static Field secretKey() throws NoSuchFieldException {
        Field field = ULTencentCloud.class.getDeclaredField("secretKey");
        field.setAccessible(true);
        return field;
    }

    /** Runs posted main-thread work until done holds (OkHttp answers on its own threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A legal 18-digit ID number for this birth date. */
    private static String id(LocalDate birth) {
        return TestSupport.idNumber(birth, 123);
    }
}
