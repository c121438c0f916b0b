/*
 * Tests the play-time limits run by ULEntertainTimeCheck: a tourist's hour over a 15-day window, a
 * minor's daily cap on ordinary and configured holiday days, an adult left unchecked, and the
 * 22-to-8 curfew. Each test sets the time already used, then waits for the notice dialog that the
 * remaining time produces. Where the time runs out, the test expects either the game to exit or
 * the real-name identity step.
 */
package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.app.*;

import cn.norrovia.TestSupport;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.*;

import org.junit.*;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.time.LocalDate;
import java.util.*;

public class PlayTimeTest extends AntiBase {
    @Test
    public void touristHasAnHourPer15DaysWithNoticesThenExitOrRealName() throws Exception {
        // The used time is the hour minus 1801 s (3600000 − 1801000 = 1799000 ms), so 1801 s
        // remain at start. That is why the first two passes report 1801 s and then 1800 s, and the
        // dialog rounds this to 30 minutes.
        usedBefore(DAYS15, 3600000 - 1801000);
        List<String> passes = passes();
        startTourist();
        awaitDialog("15天内剩余可游戏时间为30分钟");
        assertEquals(List.of("今日游戏时间不足1801秒(时间:00:30:01，约30分)", "今日游戏时间不足1800秒(时间:00:30:00，约30分)"), passes.subList(0, 2));
        assertEquals(3600000, max(DAYS15));
        // The window is 15 days in milliseconds: 15 × 86400000 = 1296000000, which still fits in
        // an int.
        assertEquals(15 * 86400000, ULCountTool.getInstance().get(DAYS15, ULCountTool.MAP_INTERVAL_KEY));

        // Both +3601 s and −3601 s would put the remaining time outside 0..3600 s. Each is refused
        // with the same toast, and the used time must stay strictly between 0 and the hour.
        for (int seconds : new int[]{3601, -3601}) {
            ShadowToast.reset();
            ULEventDispatcher.getInstance().dispatchEventWith("evenModifyEntertainmentTime", seconds);
            ShadowLooper.idleMainLooper();
            assertEquals("修改后剩余游玩时间不得小于0分钟，也不得大于最大游玩时长:3600s", ShadowToast.getTextOfLatestToast());
            assertTrue(used(DAYS15) > 0 && used(DAYS15) < 3600000);
        }

        // With 1 s left the dialog shows 0 minutes, and its negative button leads to the identity
        // dialog rather than to an exit.
        remain(DAYS15, 1000);
        click(awaitDialog("15天内剩余可游戏时间为0分钟").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(identityDialogShown() && TestSupport.exits.isEmpty());
        // Pausing and resuming with no time left brings the same dialog back, and this time its
        // positive button must exit.
        ULEntertainTimeCheck.getInstance().onPause();
        ULEntertainTimeCheck.getInstance().onResume();
        AlertDialog over = awaitDialog("15天内剩余可游戏时间为0分钟");
        expectExit(() -> over.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void minorHasNinetyMinutesADayWithNoticesThenExits() throws Exception {
        TestSupport.config("o_sdk_identity_check_holiday_config", new JsonObject());
        // The empty holiday config makes today an ordinary day. 5400000 ms is 90 minutes, so using
        // all but 300000 ms leaves 5 minutes, as the first pass's 00:05:00 shows.
        usedBefore(DAY, 5400000 - 300000);
        List<String> passes = passes();
        startAs(id(12, 30));
        awaitDialog("今日剩余可游戏时间为5分钟");
        assertTrue(passes.get(0).contains("时间:00:05:00"));
        assertEquals(5400000, max(DAY));
        // 61000 ms left gives the 1-minute notice, and 1000 ms left ends the day's time.
        remain(DAY, 61000);
        awaitDialog("今日剩余可游戏时间为1分钟");
        remain(DAY, 1000);
        expectExit(awaitDialog("您今日的1.5小时游戏时间已用完")::dismiss);

    }

    @Test
    public void minorHasThreeHoursOnAConfiguredHoliday() throws Exception {
        // Builds a config of the form year → month → [day] for today's date, so today counts as a
        // holiday and the cap is 10800000 ms (3 hours).
        LocalDate today = LocalDate.now();
        TestSupport.config("o_sdk_identity_check_holiday_config", Json.parse(String.format("{\"%d\":{\"%d\":[%d]}}",
                today.getYear(), today.getMonthValue(), today.getDayOfMonth())).asObject());
        usedBefore(DAY, 10800000 - 60000);
        startAs(id(16, 1));
        awaitDialog("节假日剩余可游戏时间为1分钟");
        assertEquals(10800000, max(DAY));
    }

    @Test
    public void adultPlaysAtAnyHourWithoutCheckerOrBall() throws Exception {
        // At 23:00 no countdown thread may exist, either before any identity is known or after an
        // adult resumes. The 200 ms sleep gives a thread time to appear before the check.
        TestSupport.atLocalTime(23, 0);
        ULEntertainTimeCheck.getInstance().onResume(); // no identity yet
        assertNull(field(ULEntertainTimeCheck.getInstance(), "mCountThread"));
        startAs(id(18, 0));
        ULEntertainTimeCheck.getInstance().onPause();
        ULEntertainTimeCheck.getInstance().onResume();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(field(ULEntertainTimeCheck.getInstance(), "mCountThread"));
        assertNull(ball());
        assertNull(shown("每日22时"));
    }

    @Test
    public void curfewFrom22To8EndsTheGame() throws Exception {
        TestSupport.atLocalTime(23, 0);
        startTourist();
        AlertDialog curfew = awaitDialog("每日22时至次日8时不能为未成年人和游客提供游戏服务");
        assertNull(ball());
        expectExit(curfew::dismiss);

        Class<?> type = Class.forName(ULEntertainTimeCheck.class.getName() + "$EntertainTimeCheckThread");
        Constructor<?> make = type.getDeclaredConstructor(ULEntertainTimeCheck.class);
        Method isCurfew = type.getDeclaredMethod("isGameCurfew");
        make.setAccessible(true);
        isCurfew.setAccessible(true);
        Object pass = make.newInstance(ULEntertainTimeCheck.getInstance());
        // Each row holds hour, minute and expected result (1 = curfew). 07:58, 22:00 and 00:00
        // fall inside the curfew; 08:01 and 21:58 fall outside, so 22:00 is inclusive.
        for (int[] t : new int[][]{{7, 58, 1}, {8, 1, 0}, {21, 58, 0}, {22, 0, 1}, {0, 0, 1}}) {
            TestSupport.atLocalTime(t[0], t[1]);
            assertEquals(t[0] + ":" + t[1], t[2] == 1, isCurfew.invoke(pass));
        }
    }
}
