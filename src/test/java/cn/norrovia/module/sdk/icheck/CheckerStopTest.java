package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.view.*;

import org.junit.*;

/**
 * A checker must end once its run flag is cleared: neither onPause nor a new identity may leave it counting
 * (an adult's would spin without end).
 */
public class CheckerStopTest extends AntiBase {
    private static Thread checker() {
        return (Thread) field(ULEntertainTimeCheck.getInstance(), "mCountThread");
    }

    @Test
    public void pauseStopsCountingResumeRestartsItAndAnAdultEndsIt() throws Exception {
        startTourist();
        waitFor("a counted second", () -> used(DAYS15) >= 1000);
        Thread first = checker();
        int used = used(DAYS15);
        ULEntertainTimeCheck.getInstance().onPause();
        // The join is bounded; the thread must end on its own within 1.5 s.
        first.join(1500);
        assertFalse("the checker still counts after onPause", first.isAlive());
        // An unchanged count means the pass that onPause interrupted added nothing.
        assertEquals("the second cut short by onPause was counted", used, used(DAYS15));
        ULEntertainTimeCheck.getInstance().onResume();
        waitFor("counting again", () -> used(DAYS15) > used);

        Thread second = checker();
        // id(30, 30) is 29 today and still an adult.
        ULIdentityTool.getInstance().checkIdentity(game(), "张三", id(30, 30), 0);
        waitFor("the ball hidden", () -> ball().getVisibility() == View.GONE);
        second.join(1500);
        assertFalse("the checker still runs for an adult", second.isAlive());
    }
}
