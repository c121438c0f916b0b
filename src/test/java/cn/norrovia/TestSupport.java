package cn.norrovia;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.icheck.ULConsumptionCheck;
import cn.norrovia.module.sdk.icheck.ULCountTool;
import cn.norrovia.module.sdk.icheck.ULEntertainTimeCheck;
import cn.norrovia.module.sdk.icheck.ULIdentityTool;
import cn.norrovia.module.sdk.icheck.ULOfficialAuthentication;

import com.eclipsesource.json.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Resets the SDK's singletons and static maps (Robolectric keeps them from one test to the next),
 * hosts the game activity and keeps System.exit from ending the test JVM.
 */
public final class TestSupport {
    /** What the SDK handed to the game through NorroViaManager.JsonRpcCall, as "method data". */
    public static final List<String> gameCalls = new ArrayList<>();
    /**
     * Statuses passed to System.exit, recorded here instead of exiting.
     */
    public static final List<Integer> exits = new ArrayList<>();
    /**
     * Captured at class load, so tearDown can undo atLocalTime.
     */
    private static final TimeZone zone = TimeZone.getDefault();

    public static void reset() throws Exception {
        // The old ULEntertainTimeCheck gets onPause before its instance field is cleared, since
        // afterwards it can no longer be reached.
        Object check = get(ULEntertainTimeCheck.class, "instance");
        if (check != null) {
            ((ULEntertainTimeCheck) check).onPause();
        }
        for (Class<?> type : new Class<?>[]{ULIdentityTool.class, ULEventDispatcher.class, ULConsumptionCheck.class, ULEntertainTimeCheck.class}) {
            set(type, "instance", null);
        }
        set(ULConfig.class, "configJsonObject", null);
        set(ULOfficialAuthentication.class, "enabled", false);
        set(ULSplashActivity.class, "splashActivity", null);
        set(ULApplication.class, "currentActivity", null); // as in a fresh process
        ((List<?>) get(NorroViaManager.class, "modules")).clear();
        ((Map<?, ?>) get(ULAdvManager.class, "advKey_2_advObject")).clear();
        // A public static map, so it is cleared directly.
        ULAdvManager.mainName_2_advObjectList.clear();
        for (Map<?, ?> map : new Map<?, ?>[]{ULCountTool.countMap, ULCountTool.countMaxMap, ULCountTool.countTimeMap,
                ULCountTool.countIntervalModeMap, ULCountTool.countIntervalMap}) {
            map.clear();
        }
        gameCalls.clear();
        exits.clear();
        // Allows every permission but turns System.exit into a SecurityException. An exit by the
        // SDK then ends inside the test instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void tearDown() {
        System.setSecurityManager(null);
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local time now is hour:minute (the SDK reads the wall clock). */
    public static void atLocalTime(int hour, int minute) {
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Example: UTC minute of day 600 (10:00) and a wanted 08:30 (510) give -90 mod 1440 =
        // 1350. That is shifted to -90, giving "GMT-01:30". Offsets stay within -719..720 minutes.
        int offset = ((hour * 60 + minute - utcMinutes) % 1440 + 1440) % 1440;
        offset = offset > 720 ? offset - 1440 : offset;
        int abs = Math.abs(offset);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", abs / 60, abs % 60)));
    }

    /** The config as the app ships it, with the given keys changed. */
    public static JsonObject config(Object... keysAndValues) {
        JsonObject config = ULConfig.getConfigJsonObject();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // Values that are not JsonObjects are stored as JSON strings, e.g. 2 becomes "2".
            config.set((String) keysAndValues[i], value instanceof JsonObject ? (JsonObject) value : com.eclipsesource.json.JsonValue.valueOf(String.valueOf(value)));
        }
        return config;
    }

    /** A legal 18-digit ID number for this birth date and sequence number. */
    public static String idNumber(LocalDate birth, int seq) {
        // 6 + 8 + 3 = 17 digits. seq must be 0..999 to stay three digits.
        String body = String.format("110101%s%03d", birth.format(DateTimeFormatter.BASIC_ISO_DATE), seq);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        // The weighted digit sum mod 11 indexes this string, e.g. remainder 2 gives 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }

    /** The game's activity: it starts the SDK from its onCreate, as a game does. */
    public static class Game extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Records each call as "method data" in gameCalls.
            NorroViaManager.init(this, (method, data) -> gameCalls.add(method + " " + data));
        }
    }

    /** A resumed game activity that has called NorroViaManager.init. */
    public static Activity startGame() {
        // setup() runs create, start and resume. Idling the main looper then runs whatever the SDK
        // posted, such as dialogs.
        Activity game = Robolectric.buildActivity(Game.class).setup().get();
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * Static fields only: the field is read with a null receiver.
     */
    public static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
