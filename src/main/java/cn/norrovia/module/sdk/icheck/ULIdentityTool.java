/*
 * Runs the real-name and anti-addiction flow for a game. On init it checks for a stored name and
 * identity number and validates them locally; it then either applies the limits or shows a notice
 * followed by a forced input dialog. Each submission goes through one of four verification modes.
 * On success the identity is saved to shared preferences, passed to the consumption and play-time
 * checkers, and sent to the registered listeners. For minors it fetches server time and runs a
 * one-second clock on the main looper. That clock allows play only during hour 20 on configured
 * holidays or week holidays, and exits the game otherwise.
 */
package cn.norrovia.module.sdk.icheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULFloatMenu;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULOkhttpUtils;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;
import cn.norrovia.widget.ULDialog;
import cn.norrovia.widget.ULToast;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Process-wide holder of the verification and anti-addiction state, reached through getInstance.
 * The dialog, the clock, the holiday lists and the current identity are instance fields shared by
 * the methods below.
 */
public class ULIdentityTool {
    private static final String TAG = "ULIdentityTool";
    public static final String MSG_TAG = "实名认证";

    /**
     * Preference file that holds the current name and identity number. saveIdentityInfo writes it
     * and loadIdentityInfo reads it.
     */
    public static final String SHARE_IDENTITY_INFO = "identityInfo";
    /**
     * Prefix for per-identity preference files, so data stored under one identity number is kept
     * apart from data under another.
     */
    public static final String SHARE_HISTORY_PREFIX = "history_";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static ULIdentityTool instance;
    /**
     * Listeners run in registration order. Duplicates are kept, so a listener added twice is
     * called twice.
     */
    private List<ULIdentityCheckListener> checkListenerList = new ArrayList<>();

    /**
     * Identity the limits are currently applied to. Only updateAntiAddition sets it, and
     * isOnPlayTime and the minor notice read it. It stays null until then, which isOnPlayTime
     * treats as unrestricted.
     */
    private IdentityInfo identityInfo;
    /**
     * Built once on the first showIdentityDialog call and then reused, so its views and listeners
     * keep the activity from that first call.
     */
    private Dialog identityDialog;
    /**
     * The close button reads this at click time, so each showIdentityDialog call decides whether
     * closing exits the game.
     */
    private boolean identityDialogForce;
    /**
     * Endpoint that initGameTime queries for the server time and the holiday flag.
     */
    private static final String TIME_URL = "http://rnregister.vendor.example/returntime";
    /**
     * Dates parsed from config by initHoliday. Only their year and day of year are compared.
     */
    private List<Calendar> holidays = new ArrayList<>();
    /**
     * Calendar.DAY_OF_WEEK values on which minors may play, filled by initHoliday.
     */
    private List<Integer> weekHolidays = new ArrayList<>();
    /**
     * Holiday flag from the server-time response. Either this flag or a config date makes the
     * current day a holiday.
     */
    private boolean isHolidayByServer = false;
    /**
     * Main-looper handler that drives the one-second clock in timeRun. It is created on first use.
     */
    private Handler timeRunHandler;
    /**
     * Server-based clock in milliseconds, seeded by initGameTime and advanced by 1000 per tick.
     * Zero means the time is unknown: minors are then outside play time and the remaining time is
     * 0.
     */
    private long currentServerTimeMillis;
    /**
     * Created only when the float-menu config switch is on. Each float method checks it for null
     * first.
     */
    private ULFloatMenu floatMenu;
    /**
     * Public mutable fallback texts. init overwrites them with localized resource strings.
     */
    public static String COMMON_DIALOG_TITLE = "提示";
    public static String NETWORK_NOT_AVAILABLE = "网络无连接，请检查网络设置";
    public static String IDENTITY_NOTICE_TITLE = "防沉迷提示";
    public static String BUTTON_EXIT = "退出";
    public static String BUTTON_CONFIRM = "确认";
    /*身份验证模式：0：仅自有实名认证 1：仅腾讯云实名认证  2：仅政府统一验证平台	 3：优先使用腾讯云实名认证*/
    public static final int IDENTITY_CHECK_MODE_ONLY_ULTRALISK = 0;
    /**
     * Mode values chain upward from 0, giving 0, 1, 2 and 3 to match the mode comment above.
     */
    public static final int IDENTITY_CHECK_MODE_ONLY_TENCENT_CLOUD = IDENTITY_CHECK_MODE_ONLY_ULTRALISK + 1;
    public static final int IDENTITY_CHECK_MODE_ONLY_OFFICIAL_AUTHENTICATION = IDENTITY_CHECK_MODE_ONLY_TENCENT_CLOUD + 1;
    public static final int IDENTITY_CHECK_MODE_TENCENT_CLOUD_FIRST = IDENTITY_CHECK_MODE_ONLY_OFFICIAL_AUTHENTICATION + 1;
    /**
     * Results of IdentityInfo.getIdentityType, chosen from the parsed age.
     */
    public static final int IDENTITY_TYPE_TOURIST = 0;
    public static final int IDENTITY_TYPE_UNDER_AGE = 1;
    public static final int IDENTITY_TYPE_ADULT = 2;
    /**
     * The official platform is the default. setIdentityCheckMode ignores unknown values, so this
     * default stays in effect until a valid mode is set.
     */
    private int identityCheckMode = IDENTITY_CHECK_MODE_ONLY_OFFICIAL_AUTHENTICATION;
    //实名认证结果Json对象key
    private static final String IDENTITY_NAME_KEY = "name";
    private static final String IDENTITY_NUMBER_KEY = "identityNumber";
    //是否已初始化
    private boolean isInit = false;

    /**
     * Lazy singleton access: the first call creates the instance, and later calls return it.
     */
    public static ULIdentityTool getInstance() {
        if (instance == null) {
            instance = new ULIdentityTool();
        }
        return instance;
    }

    /**
     * Holds a name, an identity number and the age derived from it. An age of -1 marks "no
     * identity" and maps to the tourist type.
     */
    public static class IdentityInfo {
        private String identityNumber;
        private String name;
        private int age;

        /**
         * Empty identity with blank strings and age -1, so getIdentityType reports a tourist.
         */
        public IdentityInfo(){
            identityNumber = "";
            name = "";
            age = -1;
        }

        /**
         * The age is computed once here from the birth digits. loadIdentityInfo passes blank
         * strings for a missing record, which gives age -1.
         */
        public IdentityInfo(String identityNumber, String name) {
            this.identityNumber = identityNumber;
            this.name = name;
            this.age = parseAge(identityNumber);
        }

        /**
         * Maps age to type: below 0 is tourist, 0 to 17 is under age, 18 and above is adult. For
         * example, age 17 gives IDENTITY_TYPE_UNDER_AGE.
         */
        public int getIdentityType() {
            if(age < 0){
                return IDENTITY_TYPE_TOURIST;
            }
            if (age < 18) {
                return IDENTITY_TYPE_UNDER_AGE;
            }
            return IDENTITY_TYPE_ADULT;
        }

        //获取姓名
        public String getName() {
            return name;
        }

        //获取身份证号码
        public String getIdentityNumber() {
            return identityNumber;
        }

        /**
         * Returns -1 for null or empty input. Otherwise it reads the birth year, month and day
         * from character positions 6-9, 10-11 and 12-13 and compares them with today. Input
         * shorter than 14 characters, or with non-digits in those positions, throws. In this class
         * every number passed in has first passed checkIdentityLegality, either before being saved
         * or before being wrapped.
         */
        public static int parseAge(String identityNumber) {
            if (identityNumber == null || "".equals(identityNumber)) {
                return -1;
            }

            int year = Integer.parseInt(identityNumber.substring(6, 10));
            int month = Integer.parseInt(identityNumber.substring(10, 12));
            int day = Integer.parseInt(identityNumber.substring(12, 14));

            Calendar birthDateCalendar = Calendar.getInstance();
            birthDateCalendar.set(year, month, day);

            Calendar now = Calendar.getInstance();
            if(now.before(day)){
                return 0;
            }

            // Calendar.MONTH is zero-based, so 1 is added to compare it with the one-based month
            // taken from the number.
            int yearNow = now.get(Calendar.YEAR);
            int monthNow = now.get(Calendar.MONTH) + 1;
            int dayOfMonthNow = now.get(Calendar.DAY_OF_MONTH);

            // Raw differences. A negative month difference, or a zero month difference with a
            // negative day difference, means this year's birthday has not come yet.
            int yearMinus = yearNow - year;
            int monthMinus = monthNow - month;
            int dayOfMonthMinus = dayOfMonthNow - day;

            // 先大方向上根据年份计算年龄
            int age = yearMinus;
            // 如果生日月份大于当前月份，则减一岁
            if (monthMinus < 0) {
                //减一岁
                age--;
            } else if (monthMinus == 0) {
                // 如果月份相等，且生日那天大于当前月份，则减一岁
                if (dayOfMonthMinus < 0) {
                    age--;
                }
            }

            if(dayOfMonthMinus < 0){
                monthMinus--;
                now.add(Calendar.MONTH, -1);
                int maxDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            if(monthMinus < 0){
                yearMinus--;
                monthMinus = (monthMinus + 12) % 12;
            }

            // Example: a year difference of 14, with current month 6 and birth month 9, gives
            // monthMinus -3, so the result is 13. Equal months with the day not yet reached also
            // subtract one.
            return age;
        }

        public int getAge() {
            return age;
        }


        /**
         * Debug text with one key=value pair per line, including the derived type.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("identityNumber=").append(getIdentityNumber()).append("\n");
            builder.append("name=").append(getName()).append("\n");
            builder.append("age=").append(getAge()).append("\n");
            builder.append("identityType=").append(getIdentityType()).append("\n");
            return builder.toString();
        }
    }

    //注册用户身份验证监听器
    public void registerIdentityCheckListener(ULIdentityCheckListener listener) {
        // Null listeners are ignored, and the same listener may be added more than once.
        if (listener != null) {
            checkListenerList.add(listener);
        }
    }

    //解注册用户身份验证监听器
    public void unregisterIdentityCheckListener(ULIdentityCheckListener listener) {
        // Removes a single occurrence. Unknown listeners are ignored.
        if (checkListenerList.contains(listener)) {
            checkListenerList.remove(listener);
        }
    }

    /**
     * Notifies every registered listener in registration order, including the reporting listener
     * added in init.
     */
    private void callIdentityCheckListenerSuccess(IdentityInfo identityInfo) {
        for (ULIdentityCheckListener callBack : checkListenerList) {
            callBack.onSuccess(identityInfo);
        }
    }

    /**
     * Called when the user closes or cancels the dialog, with a fixed cancel message.
     */
    private void callIdentityCheckListenerFailed(String msg) {
        for (ULIdentityCheckListener callBack : checkListenerList) {
            callBack.onFailed(msg);
        }
    }


    /**
     * Runs once per process. Later calls only log an error and return, so a different mode passed
     * later is ignored. The activity supplies the localized strings and hosts any notice or
     * dialog.
     */
    public void init(final Activity activity, int identityCheckMode) {
        if (isInit) {
            ULLog.e(TAG, "实名认证已初始化");
            return;
        }
        isInit = true;
        // Overwrites the static fallback texts with resource strings looked up by name.
        COMMON_DIALOG_TITLE = activity.getString(CPResourceUtil.getStringId(activity, "ul_common_dialog_title"));
        NETWORK_NOT_AVAILABLE = activity.getString(CPResourceUtil.getStringId(activity, "ul_network_not_available"));
        IDENTITY_NOTICE_TITLE = activity.getString(CPResourceUtil.getStringId(activity, "ul_identity_check_notice_title"));
        BUTTON_EXIT = activity.getString(CPResourceUtil.getStringId(activity, "ul_btn_exit"));
        BUTTON_CONFIRM = activity.getString(CPResourceUtil.getStringId(activity, "ul_btn_confirm"));
        //初始化节假日信息
        initHoliday();
        // Holidays are loaded before the identity branch below, because updateAntiAddition there
        // may start the minor flow that reads them.
        setIdentityCheckMode(identityCheckMode);

        // Every later successful verification reports an online action to the official platform
        // through this listener. The failure callback does nothing.
        registerIdentityCheckListener(new ULIdentityCheckListener() {
            @Override
            public void onSuccess(IdentityInfo identityInfo) {
                ULOfficialAuthentication.report(ULOfficialAuthentication.ACTION_ONLINE, new ULOfficialAuthentication.CallBack() {
                    @Override
                    public void onResult(ULOfficialAuthentication.Result result) {
                        ULLog.i(TAG, "数据上报结果:" + result);
                    }
                });
            }

            @Override
            public void onFailed(String msg) {

            }
        });

        // A stored name plus a number that passes the local check counts as verified, with no
        // network call. Both branches report an online action. The unverified branch first shows
        // the anti-addiction notice, and dismissing it opens the dialog in forced mode.
        if (isCheckIdentity(activity)) {
            IdentityInfo identityInfo = loadIdentityInfo(activity);
            ULLog.i(TAG, "已实名:identityType=" + identityInfo.getIdentityType());
            updateAntiAddition(activity, identityInfo);
            ULOfficialAuthentication.report(ULOfficialAuthentication.ACTION_ONLINE, new ULOfficialAuthentication.CallBack() {
                @Override
                public void onResult(ULOfficialAuthentication.Result result) {
                    ULLog.i(TAG, "数据上报结果:" + result);
                }
            });
        } else {
            ULLog.e(TAG, "未实名");
            showAntiAddictionNotice(activity, true);
            ULOfficialAuthentication.report(ULOfficialAuthentication.ACTION_ONLINE, new ULOfficialAuthentication.CallBack() {
                @Override
                public void onResult(ULOfficialAuthentication.Result result) {
                    ULLog.i(TAG, "数据上报结果:" + result);
                }
            });
        }
    }

    /**
     * Shows the anti-addiction message. When the flag is set, dismissing it opens the identity
     * dialog in forced mode, where closing exits the game.
     */
    private void showAntiAddictionNotice(Activity activity, final boolean followedByIdentityCheck) {
        ULDialog.showMessage(activity, activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_notice_title"))
                , activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_notice")), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (followedByIdentityCheck) {
                            showIdentityDialog(activity, true);
                        }
                    }
                });
    }

    /**
     * Any dismissal of this notice exits the game, so a minor outside play time cannot continue.
     */
    private void showForbiddenTimeNotice(final Activity activity) {

        String notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_forbidden_time_notice"));
        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, notice, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitGame();
            }
        });
    }

    //初始化游戏时间
    private void initGameTime(final Activity activity) {
        // Seeds the clock from the server. On a failed request or an unusable response it falls
        // back to the device clock. Every outcome ends by showing the minor notice, which starts
        // the clock.
        ULOkhttpUtils.doGet(TIME_URL, new Callback() {
            public void onFailure(Call call, IOException e) {
                ULLog.e(TAG, "onFailure:" + e.getMessage());
                currentServerTimeMillis = System.currentTimeMillis();
                showUnderAgeAntiAddictionNotice(activity);
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    try {
                        String result = response.body().string();
                        ULLog.i(TAG, "onResponse:" + result);
                        JsonObject object = JsonObject.readFrom(result);
                        currentServerTimeMillis = ULTool.GetJsonValLong(object, "date", 0);
                        // A 10-digit value is taken as seconds and multiplied by 1000 to give
                        // 13-digit milliseconds. Any other length is used as it is.
                        if (String.valueOf(currentServerTimeMillis).length() == 10) {
                            currentServerTimeMillis *= 1000;
                        }
                        ULLog.i(TAG, "currentMillis:" + currentServerTimeMillis);
                        // A flag of 1 marks the day as a holiday for isOnPlayTime. Any other value
                        // clears the server flag.
                        int isHoliday = ULTool.GetJsonValInt(object, "isHoliday", 1);
                        ULLog.i(TAG, "isHoliday:" + isHoliday);
                        setHolidayByServer(isHoliday == 1);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while reading or parsing the body falls back to the device
                        // clock.
                        currentServerTimeMillis = System.currentTimeMillis();
                    }

                } else {
                    // An unsuccessful response is closed before falling back to device time.
                    if (response != null) {
                        response.close();
                    }
                    currentServerTimeMillis = System.currentTimeMillis();
                }
                // Reached for both parsed and fallback outcomes, so the notice and the clock start
                // in either case.
                showUnderAgeAntiAddictionNotice(activity);
            }
        });
    }

    /**
     * Checks play time once per call and reschedules itself one second later, advancing the server
     * clock by 1000 ms per tick. The clock stops when play time ends, after showing the forbidden
     * notice, which exits on dismissal.
     */
    private void timeRun(final Activity activity) {
        if (timeRunHandler == null) {
            timeRunHandler = new Handler(Looper.getMainLooper());
        }
        // A later start of the rules replaces the running clock, so it gains one second per second.
        timeRunHandler.removeCallbacksAndMessages(null);
        // The remaining minutes and the second below both come from the same clock value, before
        // this tick advances it.
        final int remainTime = getRemainTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentServerTimeMillis);
        int second = calendar.get(Calendar.SECOND);
        // Returning here posts no further tick, since pending ticks were already removed above.
        if (!isOnPlayTime()) {
            showForbiddenTimeNotice(activity);
            return;
        } else if ((remainTime == 5 || remainTime == 2 || remainTime == 1) && second == 0) {
            String notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_remain_game_time_notice"));
            notice = String.format(notice, remainTime);
            ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, notice);
        }
        timeRunHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The clock moves by handler ticks rather than by reading device time, so any
                // delay in running the tick delays the clock too.
                currentServerTimeMillis += 1000;
                Calendar tickTime = Calendar.getInstance();
                tickTime.setTimeInMillis(currentServerTimeMillis);
                ULLog.i(TAG, "当前时间:" + currentServerTimeMillis);
                ULLog.i(TAG, "当前时间format:" + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(tickTime.getTime()));

                // Repeats through the handler rather than the call stack: each run posts the next
                // one.
                timeRun(activity);
            }
        }, 1000);

    }

    //是否实名认证
    public boolean isCheckIdentity(Activity activity) {
        // loadIdentityInfo never returns null. A missing record becomes blank strings, which fail
        // the name check below.
        IdentityInfo identityInfo = loadIdentityInfo(activity);
        if (identityInfo != null) {
            String identityNumber = identityInfo.getIdentityNumber();
            String name = identityInfo.getName();
            // Needs a non-empty name and a number that passes the 18-character local check. A
            // stored 15-character number also makes that check show a toast.
            if (name != null && !"".equals(name) && checkIdentityLegality(activity, identityNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single point that applies an identity. It stores the identity for play-time checks, sets the
     * consumption and play-time limits, and starts the play-time checker. Only under-age
     * identities fetch server time, which leads to the minor notice and the clock. Adults and
     * tourists get no clock.
     */
    private void updateAntiAddition(Activity activity, IdentityInfo identityInfo) {
        this.identityInfo = identityInfo;
        ULConsumptionCheck.getInstance().setConsumptionLimit(identityInfo);
        ULEntertainTimeCheck.getInstance().setEntertainTimeLimit(identityInfo);
        ULEntertainTimeCheck.getInstance().start();
        //未成年人初始化时间
        if (identityInfo.getIdentityType() == IDENTITY_TYPE_UNDER_AGE) {
            initGameTime(activity);
        }
    }

    /**
     * Runs once the server time is known. The consumption limit is set again from the stored
     * identity before any notice is shown.
     */
    private void showUnderAgeAntiAddictionNotice(final Activity activity) {
        ULConsumptionCheck.getInstance().setConsumptionLimit(identityInfo);
        //提示未成年人可游戏时间
        if(!isOnPlayTime()) {
            // Outside play time only the forbidden notice appears, and its dismissal exits.
            showForbiddenTimeNotice(activity);
            return;
        }
        String notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_remain_game_time_notice"));
        // The resource text holds a format slot filled with the remaining minutes, from 0 to 60.
        notice = String.format(notice, getRemainTime());
        notice += "\n\n";
        // Appends the spending notice for the age bracket: under 8, 8 to 15, or 16 to 17. No
        // bracket matches 18 or above, so nothing is added then.
        if (identityInfo.getAge() < 8) {
            notice += activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_below_8_years_old_charge_notice"));
        } else if (identityInfo.getAge() >= 8 && identityInfo.getAge() < 16) {
            notice += activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice"));
        } else if (identityInfo.getAge() >= 16 && identityInfo.getAge() < 18) {
            notice += activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_16_to_17_years_old_charge_notice"));
        }

        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, notice, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Starts the per-second clock that enforces play time from here on.
        timeRun(activity);
    }

    /**
     * Returns true when there is no identity or the identity is an adult. For a minor it needs a
     * known server time in hour 20 on a configured date, a server-flagged holiday or a week
     * holiday. For example, 20:30 on a week holiday is allowed, but 19:59 or 21:00 is not.
     */
    public boolean isOnPlayTime() {
        if (identityInfo == null || identityInfo.getAge() >= 18) {
            return true;
        }
        // Zero means server time has not been seeded yet, so minors are blocked until it is.
        if (currentServerTimeMillis == 0) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentServerTimeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        boolean isHoliday = isHolidayByServer() || isHoliday(currentServerTimeMillis);
        boolean isWeekHoliday = isWeekHoliday(currentServerTimeMillis);
        return (isHoliday || isWeekHoliday) && hour == 20;
    }

    public int getRemainTime() {
        if (currentServerTimeMillis == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentServerTimeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Minutes left in the 20:00 hour: 20:35 gives 25, 20:00 gives 60, and any other hour gives
        // 0.
        return hour == 20 ? 60 - minute : 0;
    }

    /**
     * Shows the input dialog, building it on first use. The force flag is stored on each call
     * because the close button reads it when clicked. The dialog is not cancelable, so leaving it
     * goes through its buttons or a successful check.
     */
    public void showIdentityDialog(final Activity activity, final boolean force) {
        identityDialogForce = force;
        if (identityDialog == null) {
            identityDialog = new Dialog(activity, CPResourceUtil.getStyleId(activity, "ul_identity_check_dialog_style"));
            // Inflates the layout through the game activity from NorroViaManager, while ids,
            // layout and style are resolved through the passed activity.
            final View view = NorroViaManager.getGameActivity().getLayoutInflater().inflate(CPResourceUtil.getLayoutId(activity, "ul_identity_check_dialog_layout"), null);
            final EditText etName = view.findViewById(CPResourceUtil.getId(activity, "ul_et_identity_name"));
            final EditText etNumber = view.findViewById(CPResourceUtil.getId(activity, "ul_et_identity_number"));
            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!TextUtils.isEmpty(s) && !Pattern.matches("^[\u4e00-\u9fa5]+$", s)) {//限制只能输入中文
                        ULTool.showToast(activity, "请输入中文字符");
                        // Characters outside the pattern's range are removed and the text is
                        // reset. setText fires this watcher again with the cleaned text, which
                        // then takes the else branch and is saved as history.
                        String chinese = s.toString().replaceAll("[^\u4e00-\u9fa5]+", "");
                        etName.setText(chinese);
                        etName.setSelection(chinese.length());
                    } else {
                        // Each accepted change is saved at once, so a partly typed name can refill
                        // the field when the dialog is next built.
                        ULSharedInfo.getInstance().putString(activity, "identityInputHistory", "name", s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            etNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The number is saved on every change, without validation, to refill the field
                    // later.
                    ULSharedInfo.getInstance().putString(activity, "identityInputHistory", "identityNumber", s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Prefill prefers the saved identity and falls back to the typed history when both
            // saved fields are blank.
            IdentityInfo savedInfo = loadIdentityInfo(activity);

            String nameHistory = ULSharedInfo.getInstance().getString(activity, "identityInputHistory", "name", "");
            String idNumberHistory = ULSharedInfo.getInstance().getString(activity, "identityInputHistory", "identityNumber", "");
            if (savedInfo != null) {
                if (!TextUtils.isEmpty(savedInfo.getName()) || !TextUtils.isEmpty(savedInfo.getIdentityNumber())) {
                    etName.setText(savedInfo.getName());
                    etNumber.setText(savedInfo.getIdentityNumber());
                } else {
                    etName.setText(nameHistory);
                    etNumber.setText(idNumberHistory);
                }
            } else {
                etName.setText(nameHistory);
                etNumber.setText(idNumberHistory);
            }

            // Submit re-reads both fields from the view and verifies them with the mode stored in
            // this instance.
            Button btnSubmit = view.findViewById(CPResourceUtil.getId(activity, "ul_btn_identity_check_submit"));
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = getEditName(activity, view);
                    String identityNumber = getEditIdentityNumber(activity, view);
                    checkIdentity(activity, name, identityNumber, identityCheckMode);
                }
            });

            // Close reports a cancel to listeners. In forced mode it then exits the game;
            // otherwise it applies whatever identity is saved, which may be a tourist with blank
            // fields.
            ImageButton btnClose = view.findViewById(CPResourceUtil.getId(activity, "ul_btn_identity_check_close"));
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭窗口
                    callIdentityCheckListenerFailed("用户取消实名认证");
                    identityDialog.dismiss();
                    if (identityDialogForce) {
                        exitGame();
                    } else {
                        IdentityInfo identityInfo = loadIdentityInfo(activity);
                        updateAntiAddition(activity, identityInfo);
                    }
                }
            });

            // Cancel never exits, even in forced mode. It reports a cancel and applies the saved
            // identity, so the limits still follow that identity.
            Button btnCancel = view.findViewById(CPResourceUtil.getId(activity, "ul_btn_identity_check_cancel"));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callIdentityCheckListenerFailed("用户取消实名认证");
                    identityDialog.dismiss();
                    IdentityInfo identityInfo = loadIdentityInfo(activity);
                    updateAntiAddition(activity, identityInfo);
                }
            });
            identityDialog.setContentView(view);
            identityDialog.setCancelable(false);
        }
        // The cached dialog is reused, so its fields keep their earlier text on later shows.
        identityDialog.show();

    }

    /**
     * @param name           姓名
     * @param identityNumber 身份证号
     * @param identityCheckMode 身份验证模式：0：仅自有实名认证 1：仅腾讯云实名认证  2：仅政府统一验证平台	 3：优先使用腾讯云实名认证
     * @description 实名认证
     */
    public void checkIdentity(final Activity activity, final String name, final String identityNumber, int identityCheckMode) {
        //判断输入信息是否合法
        if (!checkInputInfo(activity, name, identityNumber)) {
            // Empty fields stop here, with a toast from checkInputInfo.
            return;
        }

        //判断身份证号是否合法
        if (!checkIdentityLegality(activity, identityNumber)) {
            ULToast.showTop(activity, "实名认证:身份证号不合法", Toast.LENGTH_SHORT);
            return;
        }

        // A missing network only shows a warning. The request still goes ahead, and each mode
        // handles its own network result.
        if (!ULTool.isNetworkAvailable(activity)) {
            ULTool.showToast(activity, "请求检查网络连接");
        }

        // Resubmitting the same saved name and number skips the remote check and just reapplies
        // the stored identity.
        IdentityInfo identityInfo = loadIdentityInfo(activity);

        if (identityInfo != null && identityNumber.equals(identityInfo.getIdentityNumber()) && name.equals(identityInfo.getName())) {
            ULToast.showTop(activity, "您已实名", Toast.LENGTH_SHORT);
            identityDialog.dismiss();
            updateAntiAddition(activity, identityInfo);
            return;
        }


        // Any unknown mode value reaches the Tencent Cloud branch through the default label.
        switch (identityCheckMode) {
            //仅腾讯云实名认证
            default:
            case IDENTITY_CHECK_MODE_ONLY_TENCENT_CLOUD:
                ULLog.i(TAG, "仅使用腾讯云实名认证");
                // Only SUCCESS saves and applies the identity and notifies listeners. Failure
                // codes, network exceptions and request errors just show a toast and leave the
                // dialog open.
                ULTencentCloud.getInstance().checkRealName(name, identityNumber, new ULTencentCloud.ApiRequestCallback() {
                    @Override
                    public void onResult(int code, String message) {
                        switch (code) {
                            case ULTencentCloud.IDENTITY_RECORD_NOT_EXIST:
                            case ULTencentCloud.SERVER_EXCEPTION:
                            case ULTencentCloud.INVALID_NAME:
                            case ULTencentCloud.INVALID_IDENTITY_NUMBER:
                            case ULTencentCloud.NAME_AND_IDENTITY_NUMBER_NOT_MATCH:
                                ULToast.showTop(activity, "实名认证:" + message, Toast.LENGTH_SHORT);
                                break;
                            case ULTencentCloud.SUCCESS:
                                IdentityInfo info = new IdentityInfo(identityNumber, name);
                                saveIdentityInfo(activity, info);
                                updateAntiAddition(activity, info);
                                dismissIdentityDialog();
                                ULToast.showTop(activity, "实名认证:成功", Toast.LENGTH_SHORT);
                                callIdentityCheckListenerSuccess(info);
                                break;
                            case ULTencentCloud.NETWORK_EXCEPTION:
                                ULToast.showTop(activity, "实名认证:网络异常，请检查网络设置", Toast.LENGTH_SHORT);
                                break;
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        ULLog.e(TAG, "onError:code=" + code + ";message=" + message);
                        ULToast.showTop(activity, "身份信息验证出错", Toast.LENGTH_SHORT);
                    }
                });
                break;
            //仅政府统一验证平台
            case IDENTITY_CHECK_MODE_ONLY_OFFICIAL_AUTHENTICATION:
                // Enables the official platform before use, as setIdentityCheckMode does for this
                // mode.
                ULOfficialAuthentication.setEnabled(true);
                ULLog.i(TAG, "仅使用政府官方实名认证");
                // A config value of "1" lets a pending in-auth result set limits from the entered
                // identity instead of the saved one.
                final boolean authToSuccess = ULTool.getMergeJsonConfigString("s_sdk_identity_check_in_auth_to_success", "0").equals("1");
                // A number already pending at the platform is queried for its state rather than
                // submitted again. Both paths share the same result handling.
                if (ULOfficialAuthentication.isInAuth(identityNumber)) {
                    ULOfficialAuthentication.query(identityNumber, new ULOfficialAuthentication.CallBack() {
                        @Override
                        public void onResult(ULOfficialAuthentication.Result result) {
                            IdentityInfo info = null;
                            switch (result.getCode()) {
                                case ULOfficialAuthentication.FAILED: //错误
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    break;
                                case ULOfficialAuthentication.SUCCESS: //成功
                                    info = new IdentityInfo(identityNumber, name);
                                    saveIdentityInfo(activity, info);
                                    updateAntiAddition(activity, info);
                                    dismissIdentityDialog();
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    callIdentityCheckListenerSuccess(info);
                                    break;
                                case ULOfficialAuthentication.IN_AUTH: //认证中
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    dismissIdentityDialog();
                                    // A pending result closes the dialog and sets only the
                                    // consumption limit. Nothing is saved, play time is not
                                    // updated and listeners are not called.
                                    info = authToSuccess && checkIdentityLegality(activity, identityNumber) ? new IdentityInfo(identityNumber, name) : loadIdentityInfo(activity);
                                    ULConsumptionCheck.getInstance().setConsumptionLimit(info);
                                    break;
                            }
                        }
                    });
                } else {
                    // Fresh submission, with results handled as in the query branch above.
                    ULOfficialAuthentication.check(name, identityNumber, new ULOfficialAuthentication.CallBack() {
                        @Override
                        public void onResult(ULOfficialAuthentication.Result result) {

                            IdentityInfo info = null;
                            switch (result.getCode()) {
                                case ULOfficialAuthentication.FAILED: //错误
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    break;
                                case ULOfficialAuthentication.SUCCESS: //成功
                                    info = new IdentityInfo(identityNumber, name);
                                    saveIdentityInfo(activity, info);
                                    updateAntiAddition(activity, info);
                                    dismissIdentityDialog();
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    callIdentityCheckListenerSuccess(info);
                                    break;
                                case ULOfficialAuthentication.IN_AUTH: //认证中
                                    ULToast.showTop(activity, "实名认证:" + result.getMsg(), Toast.LENGTH_SHORT);
                                    dismissIdentityDialog();
                                    info = authToSuccess && checkIdentityLegality(activity, identityNumber) ? new IdentityInfo(identityNumber, name) : loadIdentityInfo(activity);
                                    ULConsumptionCheck.getInstance().setConsumptionLimit(info);
                                    break;
                            }
                        }
                    });
                }
                break;
            //优先使用腾讯云实名认证
            case IDENTITY_CHECK_MODE_TENCENT_CLOUD_FIRST:
                ULLog.i(TAG, "优先使用腾讯云实名认证");
                // Cloud first: only the listed rejection codes and unknown codes fail. A network
                // exception still passes when the number passes the local check.
                ULTencentCloud.getInstance().checkRealName(name, identityNumber, new ULTencentCloud.ApiRequestCallback() {
                    @Override
                    public void onResult(int code, String message) {
                        ULLog.i(TAG, "code=" + code + ";message=" + message);
                        // Starts as success, so that SUCCESS and a network exception with a valid
                        // number both reach the shared success steps below.
                        boolean isSuccess = true;
                        switch (code) {
                            case ULTencentCloud.IDENTITY_RECORD_NOT_EXIST:
                            case ULTencentCloud.SERVER_EXCEPTION:
                            case ULTencentCloud.INVALID_NAME:
                            case ULTencentCloud.INVALID_IDENTITY_NUMBER:
                            case ULTencentCloud.NAME_AND_IDENTITY_NUMBER_NOT_MATCH:
                                ULToast.showTop(activity, "实名认证:" + message, Toast.LENGTH_SHORT);
                                isSuccess = false;
                                break;
                            case ULTencentCloud.SUCCESS:
                                break;
                            case ULTencentCloud.NETWORK_EXCEPTION:
                                if (!checkIdentityLegality(activity, identityNumber)) {
                                    ULToast.showTop(activity, "实名认证:身份证号不合法", Toast.LENGTH_SHORT);
                                    isSuccess = false;
                                }
                                break;
                            default:
                                isSuccess = false;
                                break;
                        }
                        if (isSuccess) {
                            dismissIdentityDialog();
                            IdentityInfo info = new IdentityInfo(identityNumber, name);
                            saveIdentityInfo(activity, info);
                            ULToast.showTop(activity, "实名认证:成功", Toast.LENGTH_SHORT);
                            updateAntiAddition(activity, info);
                            callIdentityCheckListenerSuccess(info);
                        }
                    }

                    @Override
                    public void onError(String code, String message) {
                        // A request error also counts as success when the number passes the local
                        // check.
                        ULLog.e(TAG, "onError:code=" + code + ";message=" + message);
                        if (checkIdentityLegality(activity, identityNumber)) {
                            ULToast.showTop(activity, "实名认证:成功", Toast.LENGTH_SHORT);
                            dismissIdentityDialog();
                            IdentityInfo info = new IdentityInfo(identityNumber, name);
                            saveIdentityInfo(activity, info);
                            updateAntiAddition(activity, info);
                            callIdentityCheckListenerSuccess(info);
                        } else {
                            ULToast.showTop(activity, "实名认证:身份证号不合法", Toast.LENGTH_SHORT);
                        }
                    }
                });
                break;
            // This mode makes no remote call. The number has already passed the local check, so it
            // is saved and applied at once.
            case IDENTITY_CHECK_MODE_ONLY_ULTRALISK:
                ULLog.i(TAG, "仅使用示例实名认证");
                IdentityInfo info = new IdentityInfo(identityNumber, name);
                saveIdentityInfo(activity, info);
                updateAntiAddition(activity, info);
                dismissIdentityDialog();
                ULToast.showTop(activity, "实名认证:成功", Toast.LENGTH_SHORT);
                callIdentityCheckListenerSuccess(info);
                break;
        }

    }

    /**
     * Reports the most specific empty-field message: both empty first, then the name, then the
     * number.
     */
    private boolean checkInputInfo(Activity activity, String name, String identityNumber) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(identityNumber)) {
            ULToast.showTop(activity, "实名认证:姓名与身份证号不能为空", Toast.LENGTH_SHORT);
            return false;
        }

        if (TextUtils.isEmpty(name)) {
            ULToast.showTop(activity, "实名认证:姓名不能为空", Toast.LENGTH_SHORT);
            return false;
        }

        if (TextUtils.isEmpty(identityNumber)) {
            ULToast.showTop(activity, "实名认证:身份证号不能为空", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    //身份证号合法性校验
    private boolean checkIdentityLegality(Activity activity, String identityNumber) {
        // Accepts only 18-character numbers whose first 17 characters are digits, whose birth date
        // is not after today, and whose last character equals the computed check character. Any
        // other length fails, and a 15-character number also shows a toast.
        if (identityNumber == null || identityNumber.equals("")) {
            return false;
        }
        Calendar now = Calendar.getInstance();

        int identityNumberLength = identityNumber.length();
        switch (identityNumberLength) {
            case 15: //不校验15位的身份证号
                ULLog.i(TAG, "不支持15位身份证号");
                ULToast.showTop(activity, "实名认证:不支持15位身份证号", Toast.LENGTH_SHORT);
                return false;
            case 18:
                // Every character but the last must be a digit, which also keeps the parseInt
                // calls below from throwing.
                String checkSubString = identityNumber.substring(0, identityNumber.length() - 1);
                for (char subChar : checkSubString.toCharArray()) {
                    if (!Character.isDigit(subChar)) {
                        return false;
                    }
                }
                //取得校验位
                String checkCode = identityNumber.substring(18 - 1, 18);
                int year = Integer.parseInt(identityNumber.substring(6, 10));
                int month = Integer.parseInt(identityNumber.substring(10, 12));
                int day = Integer.parseInt(identityNumber.substring(12, 14));

                // Calendar months are zero-based, hence month - 1. Calendar is lenient by default,
                // so out-of-range month or day values roll over instead of failing.
                Calendar birthDateCalendar = Calendar.getInstance();
                birthDateCalendar.set(year, month - 1, day);
                if(birthDateCalendar.after(now)){
                    return false;
                }

                // An X check character passes only in upper case. Input from the dialog is
                // upper-cased before it reaches this check.
                if (!checkCode.equals(String.valueOf(getValidateCode(checkSubString)))) {
                    return false;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    //获取校验位
    private char getValidateCode(String arr) {
        // The weights pair with the 17 digits by position. arr must be all digits and at most 17
        // characters long, or parseInt or the array index throws.
        int[] ratio = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};   //将长度为17的数组依次乘以权重ratio[]里边对应的值

        char[] validate = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
        //验证码字符值

        int sum = 0;

        for (int i = 0; i < arr.length(); i++) {
            sum = sum + Integer.parseInt(String.valueOf(arr.charAt(i))) * ratio[i];
        }
        // Example: a weighted sum of 24 gives 24 % 11 = 2, and validate[2] is 'X'. A sum of 23
        // gives index 1, which is '0'.
        return validate[sum % 11];
    }

    /**
     * Reads the name field and trims surrounding spaces.
     */
    private String getEditName(Activity activity, View view) {
        EditText etName = view.findViewById(CPResourceUtil.getId(activity, "ul_et_identity_name"));
        return etName.getText().toString().trim();
    }

    private String getEditIdentityNumber(Activity activity, View view) {
        EditText etIdentity = view.findViewById(CPResourceUtil.getId(activity, "ul_et_identity_number"));
        // Upper-cases before trimming, so a lower-case x check character still matches.
        return etIdentity.getText().toString().toUpperCase().trim();
    }

    //保存用户名与身份证号
    private void saveIdentityInfo(Context context, IdentityInfo identityInfo) {
        // The current identity goes to the shared file that loadIdentityInfo reads.
        ULSharedInfo.getInstance().putString(context, SHARE_IDENTITY_INFO, IDENTITY_NAME_KEY, identityInfo.getName());
        ULSharedInfo.getInstance().putString(context, SHARE_IDENTITY_INFO, IDENTITY_NUMBER_KEY, identityInfo.getIdentityNumber());

        // A copy also goes to a file named after the identity number, keeping one record per
        // number.
        ULSharedInfo.getInstance().putString(context, SHARE_HISTORY_PREFIX + SHARE_IDENTITY_INFO + "_" + identityInfo.getIdentityNumber(), IDENTITY_NAME_KEY, identityInfo.getName());
        ULSharedInfo.getInstance().putString(context, SHARE_HISTORY_PREFIX + SHARE_IDENTITY_INFO + "_" + identityInfo.getIdentityNumber(), IDENTITY_NUMBER_KEY, identityInfo.getIdentityNumber());
    }

    //加载用户信息
    public IdentityInfo loadIdentityInfo(Activity activity) {
        // Both values are read with a null fallback. If either is missing, the result is a blank
        // identity with age -1, never null.
        String identityNumber = ULSharedInfo.getInstance().getString(activity, SHARE_IDENTITY_INFO, IDENTITY_NUMBER_KEY, null);
        String name = ULSharedInfo.getInstance().getString(activity, SHARE_IDENTITY_INFO, IDENTITY_NAME_KEY, null);
        return identityNumber == null || name == null ? new IdentityInfo("", "") : new IdentityInfo(identityNumber, name);
    }

    /**
     * Copies the ULCountTool values stored under the given key into history files. Each file name
     * joins the prefix, the ULCountTool map name and the identity number, so
     * updateAdditionInfoFromHistory can put the values back for that identity.
     */
    public void restoreAdditionInfoToHistory(IdentityInfo identityInfo, String key) {
        int count = (int) ULCountTool.getInstance().get(key, ULCountTool.MAP_KEY);
        int countMax = (int) ULCountTool.getInstance().get(key, ULCountTool.MAP_MAX_KEY);
        long countTime = (long) ULCountTool.getInstance().get(key, ULCountTool.MAP_TIME_KEY);
        int countIntervalMode = (int) ULCountTool.getInstance().get(key, ULCountTool.MAP_INTERVAL_MODE_KEY);
        int countInterval = (int) ULCountTool.getInstance().get(key, ULCountTool.MAP_INTERVAL_KEY);

        ULSharedInfo.getInstance().putInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_KEY + identityInfo.getIdentityNumber(), key, count);
        ULSharedInfo.getInstance().putInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_MAX_KEY + identityInfo.getIdentityNumber(), key, countMax);
        ULSharedInfo.getInstance().putLong(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_TIME_KEY + identityInfo.getIdentityNumber(), key, countTime);
        ULSharedInfo.getInstance().putInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_INTERVAL_MODE_KEY + identityInfo.getIdentityNumber(), key, countIntervalMode);
        ULSharedInfo.getInstance().putInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_INTERVAL_KEY + identityInfo.getIdentityNumber(), key, countInterval);

    }

    /**
     * Restores one key's counters for an identity. It reads the identity's history files, with 0
     * for missing values, and writes them back as strings into the files named after the
     * ULCountTool maps.
     */
    public void updateAdditionInfoFromHistory(IdentityInfo identityInfo, String key) {
        int count = ULSharedInfo.getInstance().getInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_KEY + identityInfo.getIdentityNumber(), key, 0);
        int countMax = ULSharedInfo.getInstance().getInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_MAX_KEY + identityInfo.getIdentityNumber(), key, 0);
        long countTime = ULSharedInfo.getInstance().getLong(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_TIME_KEY + identityInfo.getIdentityNumber(), key, 0);
        int countIntervalMode = ULSharedInfo.getInstance().getInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_INTERVAL_MODE_KEY + identityInfo.getIdentityNumber(), key, 0);
        int interval = ULSharedInfo.getInstance().getInt(NorroViaManager.getGameActivity(), SHARE_HISTORY_PREFIX + ULCountTool.MAP_INTERVAL_KEY + identityInfo.getIdentityNumber(), key, 0);

        ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_KEY, key, String.valueOf(count));
        ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_MAX_KEY, key, String.valueOf(countMax));
        ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_TIME_KEY, key, String.valueOf(countTime));
        ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_INTERVAL_MODE_KEY, key, String.valueOf(countIntervalMode));
        ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_INTERVAL_KEY, key, String.valueOf(interval));


        // When ULCountTool reports that the data is not in the same interval, all five values for
        // the key are reset to "0", overwriting what was just restored.
        if (!ULCountTool.getInstance().isSameInterval(key)) {
            //非同个周期
            ULLog.i(TAG, "非同周期，重置数据:" + key);
            ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_KEY, key, "0");
            ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_MAX_KEY, key, "0");
            ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_TIME_KEY, key, "0");
            ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_INTERVAL_MODE_KEY, key, "0");
            ULSharedInfo.getInstance().putString(NorroViaManager.getGameActivity(), ULCountTool.MAP_INTERVAL_KEY, key, "0");
        }
    }


    /**
     * The float menu is created once, and only while the config switch is "1"; later calls only
     * update it. With the switch off, nothing is created and the updates below do nothing.
     */
    public void showFloat(Activity activity, boolean showRemainTime, String remainTime) {
        if (ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_identity_check_floatmenu_switch", "0").equals("1")) {
            if (floatMenu == null) {
                ULLog.i(TAG, "showFloat");
                floatMenu = new ULFloatMenu(activity);
                floatMenu.setDisplay(true);
            }
        }
        if (floatMenu != null) {
            floatMenu.setShowRemainTime(showRemainTime);
        }
        updateFloatRemainTime(remainTime);
    }

    /**
     * Has no effect when the menu was never created.
     */
    public void updateFloatRemainTime(String remainTime) {
        if (floatMenu != null) {
            floatMenu.setRemainTime(remainTime);
        }
    }

    /**
     * Hides the menu but keeps the instance.
     */
    public void hideFloat() {
        if (floatMenu != null) {
            floatMenu.setDisplay(false);
        }
    }

    /**
     * Shuts down in order: tells the game through an RPC with code 1, cancels all HTTP requests,
     * broadcasts the module-dispose event, finishes the game activity, and finally ends the
     * process with System.exit(0), so nothing after this call runs.
     */
    public void exitGame() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", 1);
        NorroViaManager.JsonRpcCall("/c/exitGame", jsonObject);
        ULOkhttpUtils.cancelAllRequest();
        ULEventDispatcher.getInstance().dispatchEventWith("eventDisposeModule", null);
        NorroViaManager.getGameActivity().finish();
        System.exit(0);
    }

    /**
     * 初始化节假日信息
     */
    private void initHoliday() {
        // The holiday config maps year keys to objects of month keys, each holding an array of day
        // numbers. A missing or empty config returns before the week-day list below is read, so
        // both lists stay empty.
        JsonObject jsonObject = ULTool.getMergeJsonConfigObject("o_sdk_identity_check_holiday_config", null);
        if (jsonObject == null || jsonObject.size() == 0) {
            return;
        }

        //当前年月日
        Calendar currentTime = Calendar.getInstance();

        // Keys that are not numbers, years before the current one, and non-object or empty values
        // are logged and skipped. A bad entry never stops the rest.
        for (JsonObject.Member member : jsonObject) {
            String memberName = member.getName();
            int year = 0;
            //判断是否是年份
            try {
                year = Integer.parseInt(memberName);
            } catch (Exception e) {
                e.printStackTrace();
                ULLog.e(TAG, String.format("【%s】是非年份请检查配置", memberName));
                continue;
            }
            //检验年份准确性
            if (year < currentTime.get(Calendar.YEAR)) {
                ULLog.e(TAG, String.format("【%s】年小于当前年份【%s】，跳过", year, currentTime.get(Calendar.YEAR)));
                continue;
            }
            JsonValue jsonValue = member.getValue();
            //年份下必需要JSONObject，如果不是，则跳过
            JsonObject monthObject = ULTool.asObject(jsonValue, null);
            if (monthObject == null || monthObject.size() == 0) {
                ULLog.e(TAG, String.format("【%s】年配置为【%s】,跳过", year, jsonValue));
                continue;
            }
            for (JsonObject.Member monthMember : monthObject) {
                String monthMemberName = monthMember.getName();
                int month = 0;
                //判断是否是月份
                try {
                    month = Integer.parseInt(monthMemberName);
                } catch (Exception e) {
                    e.printStackTrace();
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", memberName, monthMemberName));
                    continue;
                }

                // Month keys must be 1 to 12; for example, a key of 13 is skipped.
                if (month < 1 || month > 12) {
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", memberName, monthMemberName));
                    continue;
                }

                //月下的元素必包含JSONArray
                JsonValue monthJson = monthMember.getValue();
                // Each month must hold a non-empty array of days.
                JsonArray dayArray = ULTool.asArray(monthJson, null);
                if (dayArray == null || dayArray.size() == 0) {
                    ULLog.e(TAG, String.format("【%s】年【%s】月配置为【%s】,跳过", year, month, monthJson));
                    continue;
                }
                for (JsonValue dayJson : dayArray) {
                    // Each day is range-checked against its month before it is used.
                    int day = ULTool.asInt(dayJson, 0);
                    //判断天数是否合法
                    switch (month) {
                        // A continue inside this switch continues the day loop, so an out-of-range
                        // day is skipped without being added.
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            if (day <= 0 || day > 31) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, dayJson));
                                continue;
                            }
                            break;
                        case 2:
                            // Leap years are divisible by 400, or by 4 but not by 100. A year
                            // divisible by 100 but not by 400 allows only 28 days in February.
                            boolean isLeap = (year % 400 == 0) || (year % 4 == 0 && year % 100 != 0);
                            if (isLeap) {
                                if (day <= 0 || day > 29) {
                                    ULLog.e(TAG, String.format("【%s】闰年【%s】月的【%s】是非日期请检查配置", year, month, dayJson));
                                    continue;
                                }
                            } else {
                                if (day <= 0 || day > 28) {
                                    ULLog.e(TAG, String.format("【%s】非闰年【%s】月的【%s】是非日期请检查配置", year, month, dayJson));
                                    continue;
                                }
                            }
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (day <= 0 || day > 30) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, dayJson));
                                continue;
                            }
                            break;
                    }

                    ULLog.i(TAG, String.format("[%s-%s-%s]", year, month, day));

                    // Stored with a zero-based month. The time-of-day fields keep the current
                    // time, which isHoliday ignores.
                    Calendar holiday = Calendar.getInstance();
                    holiday.set(year, month - 1, day);
                    holidays.add(holiday);
                }
            }
        }
        // Week holidays come from the plain config object, not the merged config used above.
        JsonArray array = ULTool.GetJsonValArray(ULConfig.getConfigJsonObject(), "a_sdk_identity_check_week_holidays", null);
        if (array == null) {
            array = new JsonArray();
        }
        // An absent or empty list defaults to Sunday, Friday and Saturday, which are
        // Calendar.DAY_OF_WEEK values 1, 6 and 7.
        if (array.size() == 0) {
            array.add(Calendar.SUNDAY);
            array.add(Calendar.FRIDAY);
            array.add(Calendar.SATURDAY);
        }
        // Entries may be numbers or numeric strings. Anything else is dropped after its exception
        // is printed, and values are not range-checked.
        for (int i = 0; i < array.size(); i++) {
            JsonValue jsonValue = array.get(i);
            if (jsonValue.isNumber()) {
                weekHolidays.add(jsonValue.asInt());
            } else {
                try {
                    weekHolidays.add(Integer.parseInt(jsonValue.asString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches on year and day of year, so the stored time of day does not matter. It is a linear
     * scan over the configured dates.
     */
    public boolean isHoliday(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int dayInYear = calendar.get(Calendar.DAY_OF_YEAR);

        for (Calendar holiday : holidays) {
            int holidayYear = holiday.get(Calendar.YEAR);
            int dayInHoliday = holiday.get(Calendar.DAY_OF_YEAR);
            if (year == holidayYear && dayInYear == dayInHoliday) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses Calendar.DAY_OF_WEEK numbering, from Sunday 1 to Saturday 7. For example, a Friday
     * gives 6, which the default list includes.
     */
    public boolean isWeekHoliday(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (weekHolidays.contains(dayInWeek)) {
            return true;
        }
        return false;
    }

    /**
     * 实名认证监听器
     */
    public interface ULIdentityCheckListener {
        //实名认证成功
        void onSuccess(IdentityInfo identityInfo);

        //实名认证失败
        void onFailed(String msg);
    }

    /**
     * Does nothing if the dialog was never built.
     */
    public void dismissIdentityDialog() {
        if (identityDialog != null) {
            identityDialog.dismiss();
        }
    }

    /**
     * @return 身份验证模式：0：仅自有实名认证 1：仅腾讯云实名认证  2：仅政府统一验证平台	3：优先使用腾讯云实名认证
     */
    public int getIdentityCheckMode() {
        return identityCheckMode;
    }

    /**
     * @param identityCheckMode 身份验证模式：0：仅自有实名认证 1：仅腾讯云实名认证  2：仅政府统一验证平台	3：优先使用腾讯云实名认证
     */
    public void setIdentityCheckMode(int identityCheckMode) {
        // The official mode also enables the platform and then falls through to the assignment.
        // Values outside 0 to 3 match no case and leave the current mode unchanged.
        switch (identityCheckMode) {
            case IDENTITY_CHECK_MODE_ONLY_OFFICIAL_AUTHENTICATION:
                //开启渠道必需
                ULOfficialAuthentication.setEnabled(true);
            case IDENTITY_CHECK_MODE_ONLY_TENCENT_CLOUD:
            case IDENTITY_CHECK_MODE_ONLY_ULTRALISK:
            case IDENTITY_CHECK_MODE_TENCENT_CLOUD_FIRST:
                this.identityCheckMode = identityCheckMode;
                break;
        }
    }

    /**
     * Set from the server-time response in initGameTime. While true, isOnPlayTime treats the
     * checked day as a holiday.
     */
    public void setHolidayByServer(boolean holidayByServer) {
        isHolidayByServer = holidayByServer;
    }

    public boolean isHolidayByServer() {
        return isHolidayByServer;
    }
}
