/*
 * Robolectric test that startup follows the shipped config. It checks that the application is
 * ULApplication and that the TopOn application hook logged "init sdk". After the game activity
 * starts the SDK, it checks that the latest dialog is the health-game notice, that identity check
 * mode is 2 and that the native manager has a provider for a known param. TestSupport resets
 * shared static state before the test and restores the security manager and time zone after it.
 */
package cn.norrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import cn.norrovia.base.ULApplication;
import cn.norrovia.module.sdk.ULAdvTopon;
import cn.norrovia.module.sdk.icheck.ULIdentityTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void applicationAndModulesStartFromTheShippedConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ULApplication);
        // Checked before startGame, so this log entry must come from creating the application, not
        // from NorroViaManager.init.
        assertTrue(ShadowLog.getLogsForTag("ApplicationULAdvTopon").stream().anyMatch(l -> l.msg.equals("init sdk")));

        TestSupport.startGame();

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("健康游戏公告", org.robolectric.Shadows.shadowOf(notice).getTitle().toString());
        assertTrue(ULIdentityTool.getInstance().getIdentityCheckMode() == 2);
        // getNativeManager is static and is set by onInitModule, so this only passes once the game
        // start has initialised the TopOn module.
        assertTrue(ULAdvTopon.getNativeManager().getProviderByParam("b5f0000000001") != null);
    }
}
