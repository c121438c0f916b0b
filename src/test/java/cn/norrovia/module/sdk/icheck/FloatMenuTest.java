/*
 * Drives the float ball by dispatching raw touch events to its view and reading the window's
 * layout x after 300 ms of main-looper time, so posted snapping has run. The tourist test checks
 * the start position, following a drag, snapping to an edge on a tap, the tap toggling the menu
 * and opening the remaining-time dialog, and the real-name routes from that dialog and from the
 * menu item. The minor test checks the day's remaining-minute dialog.
 */
package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.app.*;
import android.os.Looper;
import android.view.*;

import cn.norrovia.module.sdk.ULFloatMenu;
import cn.norrovia.utils.CPResourceUtil;

import org.junit.*;
import org.robolectric.Shadows;

import java.time.Duration;

public class FloatMenuTest extends AntiBase {
    /** A finger at screen point (x, y); returns the ball window's x once any snap has run. */
    private static int touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        ball().dispatchTouchEvent(event);
        // Advances the main looper's clock so any posted snap finishes before x is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((WindowManager.LayoutParams) ball().getLayoutParams()).x;
    }

    @Test
    public void touristBallShowsTimeMovesSnapsAndOffersRealName() throws Exception {
        // 1170000 ms is 19.5 minutes already used in the 15-day period; the ball must then read
        // 00:40: and the dialog 40 minutes.
        usedBefore(DAYS15, 1170000);
        startTourist();
        waitFor("the ball", () -> ball() != null && ball().getVisibility() == View.VISIBLE && String.valueOf(ballText()).startsWith("00:40:"));
        assertTrue(ball().isAttachedToWindow());
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) ball().getLayoutParams();
        assertEquals(100, place.y);
        int width = game().getResources().getDisplayMetrics().widthPixels;

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The window moves by the finger's delta from the down at (10, 10): x becomes 3/4 of the
        // width and y goes from 100 by 30 to 130.
        assertEquals(width * 3 / 4, touch(MotionEvent.ACTION_MOVE, 10 + width * 3 / 4, 40));
        assertEquals(130, place.y);
        touch(MotionEvent.ACTION_UP, 10 + width * 3 / 4, 40);
        // Releasing after a drag is no tap, so no remaining-time dialog appears.
        assertNull(shown("15天内剩余可游戏时间"));
        ULFloatMenu menu = (ULFloatMenu) field(ULIdentityTool.getInstance(), "floatMenu");
        View menuView = (View) field(menu, "floatMenuView");
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A tap snaps to the nearer edge: from 3/4 of the width x jumps to the full width.
        assertEquals(width, touch(MotionEvent.ACTION_UP, 20, 20));
        assertEquals(View.VISIBLE, menuView.getVisibility()); // a tap shows the menu
        click(awaitDialog("15天内剩余可游戏时间为40分钟").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(identityDialogShown());
        ULIdentityTool.getInstance().dismissIdentityDialog();
        click(menuView.findViewById(CPResourceUtil.getId(game(), "ul_float_menu_item_identity")));
        assertTrue(identityDialogShown());

        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 30 - width, 20);
        // A released drag keeps its x: from the width, dragging left by width minus 10 leaves 10,
        // and only the following tap snaps it to 0.
        assertEquals(10, touch(MotionEvent.ACTION_UP, 30 - width, 20));
        assertEquals(View.VISIBLE, menuView.getVisibility()); // a drag leaves it
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(0, touch(MotionEvent.ACTION_UP, 20, 20));
        assertEquals(View.GONE, menuView.getVisibility()); // the next tap hides it
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        assertEquals(View.VISIBLE, menuView.getVisibility());
        menu.setDisplay(false);
        waitFor("ball and menu hidden", () -> ball().getVisibility() == View.GONE && menuView.getVisibility() == View.GONE);
    }

    @Test
    public void minorTapShowsTheDaysRemainingMinutes() throws Exception {
        // Written so that, against a 5400000 ms day, 2430000 ms remain (40.5 minutes), which the
        // dialog shows as 40 minutes.
        usedBefore(DAY, 5400000 - 2430000);
        startAs(id(12, 30));
        waitFor("the ball", () -> ballText() != null);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        awaitDialog("您是未成年人，今日剩余可游戏时间为40分钟");
    }
}
