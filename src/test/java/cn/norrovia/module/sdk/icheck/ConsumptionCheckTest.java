/*
 * Drives the consumption limit through the event bus. pay dispatches a prepare-open-pay event and
 * tells acceptance from refusal by whether the checker added a call to TestSupport.gameCalls.
 * limitFor swaps the age-based limit without a fresh launch, so one test can walk several birthday
 * edges in turn.
 */
package cn.norrovia.module.sdk.icheck;

import static org.junit.Assert.*;

import android.app.*;

import cn.norrovia.TestSupport;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.*;

import org.junit.*;
import org.robolectric.shadows.*;

public class ConsumptionCheckTest extends AntiBase {
    private static final String MONTH = ULConsumptionCheck.CONSUMPTION_LIMIT_BY_MONTH_KEY;

    /** The game asks to open a payment: true when let through, false when refused to the game. */
    private static boolean pay(String payId) {
        // The call count taken before the event lets a refusal show up as new game calls, while an
        // accepted payment adds none.
        int calls = TestSupport.gameCalls.size();
        ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareOpenPay", new JsonObject().add("payId", payId).add("userData", "u"));
        ShadowLooper.idleMainLooper();
        // Any added call must be the refusal echoing this payId and the userData "u", so an
        // unrelated call fails here instead of passing as a refusal.
        if (TestSupport.gameCalls.size() > calls) {
            assertEquals("/c/payResult {\"code\":-1,\"msg\":\"支付金额超出限制\",\"payId\":\"" + payId + "\",\"userData\":\"u\"}", TestSupport.gameCalls.get(calls));
        }
        return TestSupport.gameCalls.size() == calls;
    }

    private static void limitFor(String number) {
        ULConsumptionCheck.getInstance().setConsumptionLimit(new ULIdentityTool.IdentityInfo(number, "张三"));
    }

    @Test
    public void sixteenYearOldPaysUpTo100AtOnceAnd400AMonthCountingEarlierPayments() throws Exception {
        startAs(id(16, 0));
        assertTrue(pay("2"));
        for (int i = 0; i < 5; i++) {
            ULEventDispatcher.getInstance().dispatchEventWith("eventPaySuccessfully", new JsonObject().add("payId", "2"));
        }
        // Each payment-success event adds to the month total kept under MAP_KEY, which reads 340
        // after the five.
        assertEquals(340, ULCountTool.getInstance().get(MONTH, ULCountTool.MAP_KEY));
        assertTrue(pay("1"));
        assertEquals(false, pay("2"));
        awaitDialog("本次充值已超出未成年人的充值限额");
    }

    @Test
    public void touristCannotPayAndIsOfferedRealName() throws Exception {
        startTourist();
        assertEquals(false, pay("1"));
        click(awaitDialog("游客模式无法充值").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(identityDialogShown());
    }

    @Test
    public void limitsFollowTheAgeBands() throws Exception {
        startAs(id(30, 30));
        assertTrue(pay("3"));
        // Each row is identity, payId and expected result; daysToBirthday 1 against 0 puts each
        // band's edge on the birthday, e.g. id(8, 1) is still 7 today and is refused payId 1,
        // while id(8, 0) turns 8 today and passes.
        Object[][] bands = {{id(8, 1), "1", false}, {id(8, 0), "1", true}, {id(8, 0), "2", false}, {id(16, 1), "2", false},
                {id(16, 0), "2", true}, {id(16, 0), "3", false}, {id(18, 1), "3", false}, {id(18, 0), "3", true}};
        for (Object[] band : bands) {
            limitFor((String) band[0]);
            assertEquals(band[0] + " pays " + band[1], band[2], pay((String) band[1]));
        }
        awaitDialog("未满8周岁的用户不能充值");

        limitFor(id(15, 0));
        // post adds straight to the month count: with 194 posted payId 1 still fits, and one more
        // unit makes the same payment overflow.
        ULConsumptionCheck.getInstance().post(MONTH, 194);
        assertTrue(pay("1"));
        ULConsumptionCheck.getInstance().post(MONTH, 1);
        assertEquals(false, pay("1"));
    }
}
