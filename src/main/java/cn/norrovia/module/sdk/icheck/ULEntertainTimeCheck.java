/*
 * Enforces play-time limits for tourists and minors and stops the game when those limits or a
 * nightly curfew are reached. setEntertainTimeLimit stores the identity and registers a maximum
 * with ULCountTool under one of two keys: a 15-day window for tourists, or a daily limit for
 * minors whose size depends on the holiday list loaded from JSON config at construction. start()
 * or onResume() launches a loop thread that runs about once a second and shows a floating
 * countdown. It pops warnings at exact remaining thresholds, asks ULCheckManager whether the next
 * increment overloads, then sleeps and posts one second of use. onPause() stops the loop, and an
 * event listener lets other code shift the used time within zero and the maximum.
 */
package cn.norrovia.module.sdk.icheck;

import android.app.Activity;
import android.content.DialogInterface;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.widget.ULDialog;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 防沉迷检查条件
 */
public class ULEntertainTimeCheck implements ULICheck {


    private final static String TAG = "ULEntertainTimeCheck";

    /**
     * Lazily created shared instance; the checker loop locks on this object, so loops started from
     * different threads run their bodies one after another, never together.
     */
    private static ULEntertainTimeCheck instance = null;

    /**
     * 内容更新监听线程
     */
    private Thread mCountThread;

    /**
     * 影响判断的节假日的静态 KEY
     */
    private final static String HOLIDAY_KEY = "o_sdk_identity_check_holiday_config";

    /**
     * 节假日
     */
    private List<Calendar> holidays = new ArrayList<>();

    /**
     * 节假日游戏时间限制
     */
    public static final int ENTERTAIN_TIME_LIMIT_ON_HOLIDAY = 3 * 60 * 60 * 1000;

    /**
     * 普通日游戏时间限制
     */
    public static final int ENTERTAIN_TIME_LIMIT_ON_COMMON_DAY = 90 * 60 * 1000;

    /**
     * entertain 时间限制
     */
    public static final int ENTERTAIN_TIME_LIMIT_BY_15_DAY = 60 * 60 * 1000;

    /**
     * 时间限制 Key 节假日和普通日公用
     */
    public static final String ENTERTAIN_TIME_LIMIT_ON_DAY_KEY = "entertain_time_limit_on_day";

    /**
     * 15 天时间限制 KEY
     */
    public static final String ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY = "entertain_time_limit_by_15_day";

    /**
     * 当前用户身份信息
     */
    private ULIdentityTool.IdentityInfo identityInfo;

    /**
     * 防沉迷检查
     */
    private EntertainTimeCheckThread mCountRunnable;

    /**
     * Builds the instance on first call, which also loads the holiday list once; later config
     * changes are not re-read.
     */
    public static ULEntertainTimeCheck getInstance() {

        if (instance == null) {
            instance = new ULEntertainTimeCheck();
        }

        return instance;
    }

    /**
     * Holidays are parsed here and nowhere else, so isHoliday() only sees dates present in the
     * config at construction time.
     */
    public ULEntertainTimeCheck() {
        initHoliday();
    }

    /**
     * 初始化身份信息
     *
     * @param identityInfo 身份信息
     */
    public void setEntertainTimeLimit(ULIdentityTool.IdentityInfo identityInfo) {

        // A null identity is ignored, keeping the previous identity, limits and listener as they
        // were.
        if (identityInfo == null) {
            return;
        }

        // 身份信息没有更改，不作任何修改
        if (this.identityInfo != null && identityInfo != null && this.identityInfo.getIdentityNumber().equals(identityInfo.getIdentityNumber())) {
            // Only the identity number is compared, so the same number with a changed identity
            // type keeps the old limits and does not re-run addListener.
            return;
        }

        // Every accepted new identity reaches addListener below; the listener reads this field
        // when an event arrives, so it always acts on the latest identity.
        this.identityInfo = identityInfo;

        // 添加监听
        addListener();

        // Only the three listed types are handled; any other type registers no maximum with
        // ULCountTool.
        switch (identityInfo.getIdentityType()) {
            // 游客：15 天内的游戏时间限制
            case ULIdentityTool.IDENTITY_TYPE_TOURIST:
                // The window is 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, which still fits in
                // an int, with a cap of 3,600,000 ms of play inside it.
                ULCountTool.getInstance().setMax(ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY, ENTERTAIN_TIME_LIMIT_BY_15_DAY, ULCountTool.DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL, 15 * 24 * 60 * 60 * 1000);
                break;

            // 实名未成年人：每日游戏时间限制
            case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE:
                // Holiday status is decided once, when the identity is set, so a minor's cap of
                // 10,800,000 ms (holiday) or 5,400,000 ms (common day) stays fixed until a
                // different identity arrives.
                if (isHoliday()) {
                    ULCountTool.getInstance().setMax(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, ENTERTAIN_TIME_LIMIT_ON_HOLIDAY, ULCountTool.DATA_FLUSH_INTERVAL_MODE_DAY, 1);
                } else {
                    ULCountTool.getInstance().setMax(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, ENTERTAIN_TIME_LIMIT_ON_COMMON_DAY, ULCountTool.DATA_FLUSH_INTERVAL_MODE_DAY, 1);
                }
                break;

            // 成年人：不限制
            case ULIdentityTool.IDENTITY_TYPE_ADULT:
                // Adults get no limit. start() and onResume() also skip the checker thread for type 2.
                ULIdentityTool.getInstance().hideFloat();
                break;
        }
    }

    /**
     * 启动
     */
    public void start() {

        // Any running loop is told to stop by clearing its flag and interrupting its sleep; the
        // old thread may still hold the lock briefly, and a new loop waits for it to finish.
        if (mCountThread != null) {
            if (mCountRunnable != null) {
                mCountRunnable.run = false;
            }
            mCountThread.interrupt();
        }

        // The old loop is stopped even when no new one follows, for example when no identity is
        // set or the user is an adult.
        if (identityInfo == null) {
            return;
        }

        // 成人不显示提示
        if (identityInfo.getIdentityType() == ULIdentityTool.IDENTITY_TYPE_ADULT) {
            return;
        }

        mCountRunnable = new EntertainTimeCheckThread();
        mCountThread = new Thread(mCountRunnable);
        // Daemon so the checker never keeps the process alive on its own.
        mCountThread.setDaemon(true);
        mCountThread.start();
    }

    /**
     * Adds the given milliseconds to the counter, then stores the updated value in the identity
     * history; the loop posts +1000 each tick and the listener posts signed adjustments.
     */
    private void post(String countKey, int times) {
        ULCountTool.getInstance().post(countKey, times);
        ULIdentityTool.getInstance().restoreAdditionInfoToHistory(identityInfo, countKey);
    }

    /**
     * Per-tick checker; each call to execute() does one check, one sleep and one post, and its
     * boolean result decides whether the loop continues.
     */
    private class EntertainTimeCheckThread implements Runnable {

        /**
         * 每个一秒更新一次数据
         */
        private static final int TIME_UPDATE_INTERVAL = 1000;
        /**
         * The three thresholds are compared by exact equality with the remaining time; with caps
         * and steps in whole seconds, e.g. 5,400,000 − 3,600,000 = 1,800,000, the 30-minute notice
         * fires on that tick.
         */
        private static final int TIME_ENTERTAINMENT_NOT_ENOUGH_1_MINUTE = 1000 * 60;
        private static final int TIME_ENTERTAINMENT_NOT_ENOUGH_5_MINUTES = 1000 * 60 * 5;
        private static final int TIME_ENTERTAINMENT_NOT_ENOUGH_30_MINUTES = 1000 * 60 * 30;

        /**
         * Volatile because start() and onPause() write it from other threads while the loop reads
         * it.
         */
        public volatile boolean run = true;

        @Override
        public void run() {

            // Locking on the shared instance serializes a replacement loop behind the one being
            // stopped.
            synchronized (ULEntertainTimeCheck.getInstance()) {

                while (run) {

                    switch (identityInfo.getIdentityType()) {

                        case ULIdentityTool.IDENTITY_TYPE_TOURIST:

                            // The "&& run" keeps a false written by another thread during
                            // execute() from being overwritten by a true result.
                            run = execute(ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY) && run;
                            break;

                        case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE:

                            run = execute(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY) && run;
                            break;
                    }

                }
            }
        }

        /**
         * 执行防沉迷检查
         *
         * @param countKey 检查时间的 KEY
         * @return 是否继续检查
         */
        private boolean execute(String countKey) {

            // The current activity supplies both the string resources and the host for every
            // dialog and the floating view.
            Activity activity = ULApplication.getCurrentActivity();


            // 游戏宵禁
            if (isGameCurfew()) {

                // The curfew check comes first, so no time is posted or shown during curfew; the
                // game exits when the dialog is dismissed.
                String identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_game_curfew"));

                ULLog.i(TAG, identityNotice);

                // 防沉迷提示
                ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, identityNotice, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ULIdentityTool.getInstance().exitGame();
                    }
                });

                return false;
            }

            // 游戏时间检查
            int timesCount = (int) ULCountTool.getInstance().get(countKey, ULCountTool.MAP_KEY);
            int timesCountMax = (int) ULCountTool.getInstance().get(countKey, ULCountTool.MAP_MAX_KEY);

            // Worked case: a minor on a common day with 5,100,000 ms used has 300,000 ms left,
            // shown as 00:05:00, which also triggers the 5-minute notice.
            int periodTime = timesCountMax - timesCount;

            String periodTimeFormat = formatPeriodTimes(periodTime);

            ULIdentityTool.getInstance().showFloat(activity, true, periodTimeFormat);

            String identityNotice = "";

            // Zero or negative remaining time ends the loop after one dialog; nothing further is
            // posted.
            if (periodTime <= 0) {

                switch (identityInfo.getIdentityType()) {

                    case ULIdentityTool.IDENTITY_TYPE_TOURIST:

                        String content = String.format(activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_tourist_game_time_notice")), 0);

                        // For tourists the left button exits the game and the right one opens the
                        // identity dialog, offering verification instead of leaving.
                        ULDialog.showOperationMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, content, "确定", "实名认证", new ULDialog.OnClickListener() {

                            @Override
                            public void onClick() {
                                ULIdentityTool.getInstance().exitGame();
                            }

                        }, new ULDialog.OnClickListener() {

                            @Override
                            public void onClick() {
                                ULIdentityTool.getInstance().showIdentityDialog(activity, true);
                            }
                        });

                        break;

                    default:

                        // This branch also catches types other than tourist and minor; for those
                        // the notice string stays empty.
                        if (identityInfo.getIdentityType() == ULIdentityTool.IDENTITY_TYPE_UNDER_AGE) {

                            if (isHoliday()) {

                                //节假日 3小时
                                identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_holiday_game_time_over_notice"));

                            } else {

                                //普通日 1.5小时
                                identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_common_day_game_time_over_notice"));
                            }
                        }

                        ULLog.i(TAG, identityNotice);

                        ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, identityNotice, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ULIdentityTool.getInstance().exitGame();
                            }
                        });

                        break;

                }

                return false;

            } else {

                String timeNotEnoughNotice = "";

                switch (identityInfo.getIdentityType()) {

                    case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE:

                        if (isHoliday()) {

                            //节假日 3小时
                            identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_holiday_remain_game_time_notice"));

                        } else {

                            //普通日 1.5小时
                            identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_common_day_remain_game_time_notice"));
                        }

                        break;


                    case ULIdentityTool.IDENTITY_TYPE_TOURIST:

                        identityNotice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_tourist_game_time_notice"));

                        break;
                }


                // Sent every tick; for 300,000 ms it carries 300 seconds, 00:05:00 and 5 minutes.
                ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", String.format("今日游戏时间不足%s秒(时间:%s，约%s分)", periodTime / 1000, formatPeriodTimes(periodTime), periodTime / 1000 / 60));

                // Because matching is exact, a threshold skipped by an adjustment that jumps past
                // it shows no notice.
                switch (periodTime) {

                    case TIME_ENTERTAINMENT_NOT_ENOUGH_1_MINUTE:

                        timeNotEnoughNotice = String.format(identityNotice, 1);

                        ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, timeNotEnoughNotice);

                        break;


                    case TIME_ENTERTAINMENT_NOT_ENOUGH_5_MINUTES:

                        timeNotEnoughNotice = String.format(identityNotice, 5);

                        ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, timeNotEnoughNotice);

                        break;

                    case TIME_ENTERTAINMENT_NOT_ENOUGH_30_MINUTES:

                        timeNotEnoughNotice = String.format(identityNotice, 30);

                        ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, timeNotEnoughNotice);

                        break;
                }

                // The keys "key" and "increment" must match what checkResult reads from the map.
                Map<String, Object> param = new HashMap<>();

                param.put("key", countKey);
                param.put("increment", TIME_UPDATE_INTERVAL);

                // This instance is passed as the ULICheck, so the answer comes from checkResult
                // and ULCountTool.checkOverload for the next 1000 ms step.
                boolean isExit = ULCheckManager.getInstance().checkConditionMap(param, ULEntertainTimeCheck.getInstance());

                if (isExit) {
                    // 如果检查条件满足，则退出游戏，认为防沉迷没有通过
                    ULIdentityTool.getInstance().exitGame();
                    return false;
                }
            }

            // An interrupt from start() or onPause() ends the loop here: the interval cut short is
            // not posted.
            try {
                // Sleeping before posting means each posted second has actually passed on this
                // thread.
                Thread.sleep(TIME_UPDATE_INTERVAL);
            } catch (InterruptedException e) {
                return false;
            }

            // One second of use is added, which also moves the remaining time toward the next
            // exact threshold.
            post(countKey, TIME_UPDATE_INTERVAL);

            return true;
        }

        /**
         * 判断当前时间是否为游戏宵禁时间
         * 8:00 - 22:00 未宵禁
         * 宵禁时间，提示防沉迷信息，退出游戏
         *
         * @return 是否为宵禁时间
         */
        private boolean isGameCurfew() {

            // Both bounds are clones of now, so they share today's date in the default time zone.
            Calendar now = Calendar.getInstance();

            Calendar eightAm = (Calendar) now.clone();
            eightAm.set(Calendar.HOUR_OF_DAY, 8);
            eightAm.set(Calendar.MINUTE, 0);
            eightAm.set(Calendar.SECOND, 0);
            eightAm.set(Calendar.MILLISECOND, 0);

            Calendar tenPm = (Calendar) now.clone();
            tenPm.set(Calendar.HOUR_OF_DAY, 22);
            tenPm.set(Calendar.MINUTE, 0);
            tenPm.set(Calendar.SECOND, 0);
            tenPm.set(Calendar.MILLISECOND, 0);

            // Curfew is true up to and including 08:00:00.000 and from 22:00:00.000 on; for
            // example 07:59 and 22:00 give true, 08:00:01 and 21:59:59 give false.
            return !now.after(eightAm) || !now.before(tenPm);
        }
    }

    /**
     * 初始化节假日信息
     */
    private void initHoliday() {

        // A missing or empty config leaves the list empty, so isHoliday() returns false every day.
        JsonObject configData = ULTool.getMergeJsonConfigObject(HOLIDAY_KEY, null);

        if (configData == null || configData.size() == 0) {
            return;
        }

        Calendar currentCalendar = Calendar.getInstance();

        for (JsonObject.Member yearData : configData) {

            // map={"2018":{"10":[1,29],"11":[2,8,30]}}

            int year;
            String yearName = yearData.getName();

            try {
                // Non-numeric year names are logged and skipped without affecting other years.
                year = Integer.parseInt(yearName);
            } catch (Exception e) {
                e.printStackTrace();
                ULLog.e(TAG, String.format("【%s】是非年份请检查配置", yearName));
                continue;
            }


            // 小于当前年份 跳过
            if (year < currentCalendar.get(Calendar.YEAR)) {
                ULLog.e(TAG, String.format("【%s】年小于当前年份【%s】，跳过", year, currentCalendar.get(Calendar.YEAR)));
                continue;
            }

            JsonValue yearConfigData = yearData.getValue();

            // Year values that are not JSON objects come back as null and are skipped.
            JsonObject yearObject = ULTool.asObject(yearConfigData, null);

            if (yearObject == null || yearObject.size() == 0) {
                ULLog.e(TAG, String.format("【%s】年配置为【%s】,跳过", year, yearConfigData));
                continue;
            }

            for (JsonObject.Member yearMember : yearObject) {

                // "10":[1,29],"11":[2,8,30]

                int month;
                String monthString = yearMember.getName();

                try {
                    month = Integer.parseInt(monthString);
                } catch (Exception e) {
                    e.printStackTrace();
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", yearName, monthString));
                    continue;
                }


                // Numeric months outside 1 to 12 are rejected before any day is read.
                if (month < 1 || month > 12) {
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", yearName, monthString));
                    continue;
                }

                JsonValue monthConfigData = yearMember.getValue();

                // A month whose value is not a non-empty array contributes no days.
                JsonArray monthArray = ULTool.asArray(monthConfigData, null);

                if (monthArray == null || monthArray.size() == 0) {
                    ULLog.e(TAG, String.format("【%s】年【%s】月配置为【%s】,跳过", year, month, monthConfigData));
                    continue;
                }

                for (JsonValue day : monthArray) {

                    // "month":1,  31天
                    // "month":2,  28 或者 29
                    // "month":3,  31天
                    // "month":4,  30天
                    // "month":5,  31天
                    // "month":6,  30天
                    // "month":7,  31天
                    // "month":8,  31天
                    // "month":9,  30天
                    // "month":10, 31天
                    // "month":11, 30天
                    // "month":12, 31 天

                    int tDay = ULTool.asInt(day, 0);

                    // An unreadable day defaults to 0 and fails the range checks; each continue
                    // here skips to the next day entry, so the date is never added.
                    switch (month) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            if (tDay <= 0 || tDay > 31) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, day));
                                continue;
                            }
                            break;

                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            if (tDay <= 0 || tDay > 30) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, day));
                                continue;
                            }
                            break;

                        case 2:

                            // 当前是否为闰年
                            boolean isLeapYear = (year % 400 == 0) || (year % 4 == 0 && year % 100 != 0);

                            if (isLeapYear) {

                                // 如果是闰年
                                if (tDay <= 0 || tDay > 29) {
                                    ULLog.e(TAG, String.format("【%s】闰年【%s】月的【%s】是非日期请检查配置", year, month, day));
                                    continue;
                                }
                            } else {
                                // 如果是平年
                                if (tDay <= 0 || tDay > 28) {
                                    ULLog.e(TAG, String.format("【%s】非闰年【%s】月的【%s】是非日期请检查配置", year, month, day));
                                    continue;
                                }
                            }
                            break;
                    }

                    ULLog.i(TAG, String.format("[%s-%s-%s]", year, month, tDay));

                    Calendar holidayCalendar = Calendar.getInstance();
                    // Months here are zero-based, hence month − 1; the time of day stays whatever
                    // getInstance() set, which isHoliday() ignores.
                    holidayCalendar.set(year, month - 1, tDay);

                    // 增加到节假日中
                    holidays.add(holidayCalendar);
                }
            }
        }

    }

    /**
     * 判断当前时间是否为节假日
     *
     * @return true:节假日 false:普通日
     */
    public boolean isHoliday() {

        Calendar currentCalendar = Calendar.getInstance();

        // 当前年份
        int currentYear = currentCalendar.get(Calendar.YEAR);
        // 当前年中的第几天
        int currentDayOfYear = currentCalendar.get(Calendar.DAY_OF_YEAR);

        // Linear scan comparing only year and day of year; duplicate dates in the config are
        // harmless.
        for (Calendar calendar : holidays) {

            int year = calendar.get(Calendar.YEAR);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

            if (currentYear == year && currentDayOfYear == dayOfYear) {
                return true;
            }
        }

        return false;
    }


    @Override
    public boolean checkResult(Object obj) {

        // The argument must be the map built in execute(); any other object throws
        // ClassCastException, and a missing "increment" fails on unboxing.
        Map<String, Object> param = (Map<String, Object>) obj;

        String key = (String) param.get("key");
        int times = (int) param.get("increment");

        // The result is whatever ULCountTool.checkOverload reports for adding the increment to
        // that key.
        return ULCountTool.getInstance().checkOverload(key, times);
    }

    public void onResume() {

        // onPause() clears both fields, so a resume after a pause creates a fresh checker, as
        // start() does only for a tourist or a minor. The thread made here is not set as a daemon.
        if (mCountThread == null && identityInfo != null && identityInfo.getIdentityType() != ULIdentityTool.IDENTITY_TYPE_ADULT) {
            mCountRunnable = new EntertainTimeCheckThread();
            mCountThread = new Thread(mCountRunnable);
            mCountThread.start();
        }
    }

    /**
     * Both fields are cleared so onResume() recreates the loop and start() finds nothing left to
     * interrupt.
     */
    public void onPause() {
        if (mCountThread != null) {

            if (mCountRunnable != null) {
                mCountRunnable.run = false;
            }
            mCountThread.interrupt();
        }

        mCountThread = null;
        mCountRunnable = null;
    }

    private void addListener() {

        ULEventDispatcher.getInstance().addEventListener("evenModifyEntertainmentTime", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {

                event.stopImmediatePropagation();

                // Event data is in seconds and converted to milliseconds; e.g. −600 becomes
                // −600,000 ms, reducing time used.
                final int modifyTime = ((int) event.data) * 1000;

                ULLog.i(TAG, "请求变化时间:" + modifyTime);

                // Adults and other types fall through with no change.
                switch (identityInfo.getIdentityType()) {

                    case ULIdentityTool.IDENTITY_TYPE_TOURIST:

                        int currentGameTime = (int) ULCountTool.getInstance().get(ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY, ULCountTool.MAP_KEY);
                        int currentGameTimeMax = (int) ULCountTool.getInstance().get(ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY, ULCountTool.MAP_MAX_KEY);

                        // The new used time must stay within 0 and the maximum; with 3,000,000
                        // used, a 3,600,000 cap and +900 s the sum is 3,900,000, so a toast is
                        // shown and nothing is posted.
                        int needSetGameTime = currentGameTime + modifyTime;

                        if (needSetGameTime < 0 || needSetGameTime > currentGameTimeMax) {
                            ULTool.showToast(NorroViaManager.getGameActivity(), "修改后剩余游玩时间不得小于0分钟，也不得大于最大游玩时长:" + currentGameTimeMax / 1000 + "s");
                            return;
                        }

                        post(ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY, modifyTime);

                        break;

                    case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE:

                        int onDayGameTime = (int) ULCountTool.getInstance().get(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, ULCountTool.MAP_KEY);
                        int onDayGameTimeMax = (int) ULCountTool.getInstance().get(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, ULCountTool.MAP_MAX_KEY);

                        // Same bound as the tourist case, applied to the daily key.
                        int needSetOnDayGameTime = onDayGameTime + modifyTime;

                        if (needSetOnDayGameTime < 0 || needSetOnDayGameTime > onDayGameTimeMax) {
                            ULTool.showToast(NorroViaManager.getGameActivity(), "修改后剩余游玩时间不得小于0分钟，也不得大于最大游玩时长:" + onDayGameTimeMax / 1000 + "s");
                            return;
                        }

                        post(ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, modifyTime);

                        break;
                }


            }
        });
    }

    /**
     * 格式化剩余游戏时间
     *
     * @param periodMillisecond 剩余时间(毫秒)
     * @return hh:mm:ss 格式的时间
     */
    private String formatPeriodTimes(int periodMillisecond) {

        // Integer division drops sub-second parts: 5,400,000 gives 01:30:00 and 3,661,000 gives
        // 01:01:01; negative input yields negative fields, such as −1500 ms giving 00:00:-1.
        int periodSecond = periodMillisecond / 1000;

        int hour = periodSecond / 3600;
        int minute = periodSecond / 60 % 60;
        int second = periodSecond % 60;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
