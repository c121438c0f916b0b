/*
 * Scripts one run of the SDK inside a Robolectric test. GameActivity initializes NorroViaManager.
 * The splash activity that init requested is then built by hand from the started intent, and the
 * run walks through the dialogs that follow. Each phase prints a heading with say, then the SDK
 * log lines added since the previous phase with printLog, whose static cursor keeps a line from
 * being printed twice. Robolectric runs the main looper only when asked, so waitFor and the
 * explicit idle calls are what let posted UI work and callbacks happen between steps.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.utils.CPResourceUtil;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.IdentityServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a game hosting the SDK under Robolectric, with the project's application, manifest and
 * shipped config, and the stand-in servers of stubs/. It prints what the SDK does and each call the
 * game receives. It asserts nothing and is not one of the tests: mvn -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's part: start the SDK, and take its calls. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // init is called from onCreate so the SDK gets this activity as the game activity. The
            // listener only prints each method and payload, which is how calls from the SDK appear
            // in the output.
            NorroViaManager.init(this, new NorroViaManager.JsonRpcCallListener() {
                @Override
                public void onJsonRpcCall(String method, JsonObject data) {
                    System.out.println("game <- " + method + " " + data);
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        IdentityServers.start();
        printLog();
        say("the game starts the SDK");
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        printLog();

        say("the splash ad");
        // Robolectric does not launch activities by itself. The intent that init passed to
        // startActivity is taken from the game's shadow and built here, so the splash page runs
        // its own onCreate.
        Activity splash = Robolectric.buildActivity(ULSplashActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Waits up to 8 seconds for the splash ad to end. On timeout waitFor returns quietly, and
        // the next line reports the page as still showing.
        waitFor(() -> splash.isFinishing(), 8000);
        printLog();
        say("the splash " + (splash.isFinishing() ? "ended: the game is back" : "is still showing"));

        // The latest dialog must be an AlertDialog at this point, or the cast throws.
        say("the anti-addiction notice: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing may post work to the main looper; idling runs it so the next dialog is
        // already shown when it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog identity = ShadowDialog.getLatestDialog();
        say("the identity dialog is " + (identity.isShowing() ? "shown" : "closed") + "; the player submits an adult's identity");
        ((EditText) identity.findViewById(CPResourceUtil.getId(game, "ul_et_identity_name"))).setText("张三");
        ((EditText) identity.findViewById(CPResourceUtil.getId(game, "ul_et_identity_number"))).setText("110105199003071239");
        ((Button) identity.findViewById(CPResourceUtil.getId(game, "ul_btn_identity_check_submit"))).performClick();
        waitFor(() -> !identity.isShowing(), 5000);
        // After the dialog closes, a further half second and one more idle let results posted to
        // the main looper, such as the toast read below, run before the output is printed.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        printLog();
        say("toast: " + ShadowToast.getTextOfLatestToast() + "; the identity dialog is " + (identity.isShowing() ? "shown" : "closed"));
        IdentityServers.stop();
    }

    /**
     * Polls done and idles the main looper every 50 ms, until done is true or millis have passed.
     * It does not report which of the two happened.
     */
    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Index of the next ShadowLog entry to print, shared by every printLog call.
     */
    private static int printed = 0;

    /** The SDK's own log lines since the last call. */
    private static void printLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            // Only tags beginning with UL, Application or NorroVia are printed, which covers ULLog
            // callers such as ULConfig and NorroViaManager. Other entries are skipped but still
            // counted by the cursor.
            if (item.tag.startsWith("UL") || item.tag.startsWith("Application") || item.tag.startsWith("NorroVia")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }

    private static void say(String text) {
        System.out.println("== " + text);
    }
}
