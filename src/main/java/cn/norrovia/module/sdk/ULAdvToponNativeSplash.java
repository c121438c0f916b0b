/*
 * Shows a native ad inside the splash activity and decides when the splash may move on.
 * receiveInitState calls initAdv, which binds an item provider for this arg and registers a click
 * handler. showAdv then starts a 3-second timeout and requests an item. Whichever comes first, the
 * load callback or the timeout, settles the request. On success, showSplashView fills the
 * container, reports the showing and runs a 5-second countdown. The countdown or the skip button
 * then lets the splash jump on. The timer fields, remainSeconds, textView and returnData are
 * instance state shared by these steps.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.adv.ULAdvINativeItemCallBack;
import cn.norrovia.base.adv.ULAdvINativeItemProvider;
import cn.norrovia.base.adv.ULAdvINativeObjectItem;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvNativeManager;
import cn.norrovia.base.adv.ULAdvNativeResponseDataItem;
import cn.norrovia.base.adv.ULAdvRecord;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.schedule.Job;
import cn.norrovia.utils.timer.schedule.ScheduledManager;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;
import cn.norrovia.utils.timer.trigger.Trigger;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.bumptech.glide.Glide;
import com.eclipsesource.json.JsonObject;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// Topon 原生开屏广告
public class ULAdvToponNativeSplash extends ULAdvToponNativeBase {
    /**
     * Set in initAdv. It stays null until init succeeds, which is why showAdv refuses to run while
     * initState is false.
     */
    private ULAdvNativeManager nativeManager;
    /**
     * Holds the showData of the latest successful load, so the click listener can answer with the
     * same request data.
     */
    private JsonObject splashShowData;
    private static final String TAG="ULAdvToponNativeSplash";
    /**
     * Seconds shown on the countdown label. They run from 5 down to 0, one per second.
     */
    private int remainSeconds = 5;
    /**
     * Non-null only while a request is pending and the timeout has not fired. Both load callbacks
     * test it to learn whether they still arrived in time.
     */
    private Timer splashRequestTimer;
    private TextView textView; //倒计时文字



    private TimerTask timerTask;




    /**
     * Built in showSplashView and sent with click reports. It is null until an ad has been shown.
     */
    private JsonObject returnData;
    private String title = "";
    private String desc = "";
    private String url = "";
    private String targetTitle = "";


    /**
     * The key is the simple class name, "_" and p, so a p of "1" gives "ULAdvToponNativeSplash_1".
     */
    public ULAdvToponNativeSplash(String p) {
        super(p, ULAdvManager.typeExp.splash.name(), String.format("%s%s%s",ULAdvToponNativeSplash.class.getSimpleName(),"_",p));
    }

    @Override
    protected void receiveMainActivityCreate() {

    }


    @Override
    public void receiveInitState(boolean value){
        initState=value;
        // Binding and listener setup happen only when init succeeded. A false value just records
        // the state.
        if(value) initAdv();
    }

    @Override
    protected void receiveSetVersion() {

    }

    @Override
    protected void initAdv() {
        setPreLoadState(1);
        nativeManager = ULAdvTopon.getNativeManager();
        // The provider is bound once per arg, so a later init reuses the existing binding.
        if (nativeManager.getProviderByParam(getArg()) == null) {
            nativeManager.bindNativeObjectItem(getArg(), new ULAdvINativeItemProvider() {
                @Override
                public ULAdvINativeObjectItem getItem(Activity activity, String id, ULAdvINativeItemCallBack callBack) {
                    return new ULAdvToponNativeItem(activity, id, callBack);
                }
            });
        }
        addListener();
    }


    @Override
    public void onDisposeModule() {
    }


    private void addListener() {
        // The listener uses priority -1. stopImmediatePropagation keeps other listeners of this
        // event from also handling the click.
        ULEventDispatcher.getInstance()
                .addEventListener("eventOnToponNativeSplashClick", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        ULLog.i(TAG, "点击");
                        // Reports the click with the data of the most recent showing, which
                        // showAdv and showSplashView stored earlier.
                        ULAdvManager.responseClickNativeAdvResult(splashShowData, 1, "点击成功");
                        ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "点击",
                                returnData, splashShowData);
                    }
                });
    }


    @Override
    public void showAdv(final JsonObject showData) {
        // The splash activity is both the host of the view and the request context, so without it
        // nothing can be shown.
        if (null == ULSplashActivity.splashActivity) {
            ULLog.e(TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }

        if (!initState) {
            ULLog.e(TAG, "sdk未初始化，或初始化失败");
            // Reporting a skip instead of returning silently lets the ad manager carry on without
            // this ad.
            ULAdvManager.onAdvObjectLifeCycleSkip(getAdvKey(),
                    "sdk未初始化，或初始化失败", showData);
            return;
        }

        // The timer starts before the request, so a load that never calls back still ends in a
        // skip after 3 s.
        startSplashRequestTimer(showData);
        ULAdvRecord.getInstance().upDateAdvRecord(
                ULAdvRecord.getInstance().getRecordFormat(TAG,
                        "showAdv",getArg()));
        nativeManager.getAdvItem(ULSplashActivity.splashActivity, getArg(), showData, new ULAdvNativeManager.ULAdvINativeCallBack() {
            @Override
            public void onLoadSuccess(JsonObject showData, String sdkUUID, ULAdvNativeResponseDataItem advItemObj) {
                ULLog.i(TAG, "onLoadSuccess:" + sdkUUID);
                splashShowData = showData;
                ULAdvRecord.getInstance().upDateAdvRecord(
                        ULAdvRecord.getInstance().getRecordFormat(TAG,
                                "showAdv","onLoadSuccess",getArg()));
                if (null == ULSplashActivity.splashActivity) {
                    return;
                }


                // A null timer means the timeout already fired and reported a skip. A late ad is
                // then dropped instead of being shown after the splash moved on.
                if (null != splashRequestTimer) {
                    ULLog.d(TAG, "定时任务内有回调，取消定时");
                    stopTimer();
                    setOpened(true);
                } else {
                    return;
                }

                showSplashView(ULSplashActivity.splashActivity, advItemObj, showData);

            }

            @Override
            public void onLoadFailed(JsonObject showData, String sdkUUID, String message) {
                ULLog.e(TAG, "onLoadFailed:" + message);
                ULAdvRecord.getInstance().upDateAdvRecord(
                        ULAdvRecord.getInstance().getRecordFormat(TAG,
                                "showAdv","onLoadFailed",getArg(), message));

                if (null == ULSplashActivity.splashActivity) {
                    return;
                }
                // Either this branch or the timeout reports the skip, whichever clears
                // splashRequestTimer first, so a failure is reported once.
                if (null != splashRequestTimer) {
                    ULLog.d(TAG, "定时任务内有回调，取消定时");
                    stopTimer();
                    ULAdvManager.onAdvObjectLifeCycleSkip(getAdvKey(), message, showData);
                } else {
                    return;
                }


            }
        });
    }

    // 定时3s执行，有回调则取消
    private void startSplashRequestTimer(final JsonObject showData) {
        ULLog.i(TAG, "startSplashRequestTimer: 启动一个定时");

        // Each showAdv call creates a new Timer and task, replacing any earlier ones in the
        // fields.
        splashRequestTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                ULLog.i(TAG, "startSplashRequestTimer: 定时时间到了还未取消");
                stopTimer();
                // TimerTask runs on the Timer's own thread, so the skip report is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ULAdvManager.onAdvObjectLifeCycleSkip(getAdvKey(),
                                "request time is too lang", showData);
                    }
                });
            }
        };

        // The first run comes after 3000 ms. The 1 ms period does not repeat in practice, because
        // run cancels the timer straight away.
        splashRequestTimer.schedule(timerTask, 3000, 1);
    }

    /**
     * Assumes both fields are non-null. Callers check splashRequestTimer first. Setting it to null
     * is how the load callbacks detect that the timeout already happened.
     */
    private void stopTimer() {
        splashRequestTimer.cancel();
        timerTask.cancel();
        splashRequestTimer = null;
        timerTask = null;
    }


    private void showSplashView(Activity activity, ULAdvNativeResponseDataItem advItem, final JsonObject showData) {
        // Assumes the provider's item wraps a CustomNativeAd. Any other response type would fail
        // this cast.
        CustomNativeAd nativeResponse = (CustomNativeAd) advItem.getResponse();

        ULLog.i(TAG, "title:" + getTitle(nativeResponse));
        ULLog.i(TAG, "desc:" + getDesc(nativeResponse));
        ULLog.i(TAG, "iconImageUrl:" + nativeResponse.getIconImageUrl());
        ULLog.i(TAG, "mainImageUrl:" + nativeResponse.getMainImageUrl());
        ULLog.i(TAG, "adType:" + nativeResponse.getAdType());
        ULLog.i(TAG, "callToActionText:" + nativeResponse.getCallToActionText());
        ULLog.i(TAG, "adFrom:" + getAdSource(nativeResponse));

        // All child views are looked up inside the item's container by resource name through
        // CPResourceUtil.getId.
        ViewGroup adLayout = advItem.getContainerView();
        textView = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_time_text"));
        // The label starts at "5s" with remainSeconds, which a skip leaves mid-count. countDown then
        // shows the first decrement one second later.
        remainSeconds = 5;
        textView.setText(remainSeconds + "s");
        countDown();




        //跳过按钮
        TextView skipText = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_skip_text"));
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the countdown first stops its final tick from also calling
                // onNativeSplashAdDismissed after a skip.
                ScheduledManager.getInstance().cancel(TAG_COUNT_DOWN);
                onNativeSplashAdDismissedDelay();
            }
        });
        RelativeLayout contentLayout = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_content_layout"));
        contentLayout.setVisibility(View.VISIBLE);

        ImageView iconImage = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_logo_image"));

        // url is stored for returnData, and the same URL feeds the logo image.
        url = getUrl(nativeResponse);

        Glide.with(activity).load(getUrl(nativeResponse)).into(iconImage);
        // 标题
        TextView titleText = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_title"));
        title = getTitle(nativeResponse);
        titleText.setText(title);

        TextView descText = adLayout.findViewById(CPResourceUtil.getId(activity,"ul_native_desc"));
        desc = getDesc(nativeResponse);
        descText.setText(desc);

        // targetTitle is not shown in the layout. It is only passed back in returnData.
        targetTitle = getTargetTitle(nativeResponse);

        String adSourceTxt = getAdSource(nativeResponse);
        // Looked up on the activity, not the container. The label becomes visible only when the
        // source text is non-empty.
        TextView adSource = activity.findViewById(CPResourceUtil.getId(activity,"ul_native_ad_source"));
        if (null != adSourceTxt && !"".equals(adSourceTxt)) {
            adSource.setText(adSourceTxt);
            adSource.setVisibility(View.VISIBLE);
        }

        // Tells the splash activity an ad is on screen before the results are reported.
        ULSplashActivity.setSplashShown(true);

        // returnData is rebuilt for each showing. The click listener reuses it until the next
        // showing.
        returnData = new JsonObject();
        returnData.set("title", title);
        returnData.set("desc", desc);
        returnData.set("url", url);
        returnData.set("targetTitle", targetTitle);
        returnData.set("adSource", getAdSource(nativeResponse));
        ULLog.i(TAG, returnData.toString());

        // An empty listener makes the container consume taps, so they do not fall through to views
        // beneath it.
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // isModuleCheck defaults to false. When true, the data goes out as the
        // eventShowToponAdvCallBack message instead of through the normal open and show reports.
        boolean isModuleCheck = ULTool.GetJsonValBoolean(showData, "isModuleCheck", false);
        if (isModuleCheck) {
            dispatchFailMsgToMc("eventShowToponAdvCallBack", returnData.toString());
        } else {
            ULAdvManager.responseOpenNativeAdvResult(showData, getAdvType(), 1, "加载原生广告数据成功", returnData);
            ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "展示广告成功", returnData, showData);
        }
    }

    /**
     * Trigger name shared by scheduling and cancelling, so each cancel finds the pending countdown
     * tick.
     */
    private static final String TAG_COUNT_DOWN="countDown";
    private void countDown(){
        // Cancelling any pending tick keeps at most one tick scheduled, even if countDown is
        // re-entered.
        ScheduledManager.getInstance().cancel(TAG_COUNT_DOWN);
        // This is a one-shot trigger 1 s ahead, and each tick schedules the next. From 5, the
        // label reads 4, 3, 2, 1, 0, and the dismissal comes at about 5 s.
        SimpleTrigger simpleTrigger = new SimpleTrigger(TAG_COUNT_DOWN, new Date(System.currentTimeMillis() + 1000), new Job() {
            @Override
            public void execute(Trigger trigger) {
                // The scheduler's job thread posts to the main looper, because the tick touches
                // textView.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remainSeconds--;
                        textView.setText(remainSeconds + "s");
                        if (remainSeconds > 0) {
                            countDown();
                        } else {
                            // The count goes back to 5 at its end; showSplashView also sets it for
                            // each showing, because a skip leaves this shared field mid-count.
                            remainSeconds = 5;
                            // While the splash activity is paused, the countdown ends without
                            // allowing the jump.
                            if(!ULSplashActivity.isPaused()){
                                onNativeSplashAdDismissed();
                            }

                        }
                    }
                });
            }
        });
        ScheduledManager.getInstance().schedule(simpleTrigger);
    }


    /**
     * 开屏广告结束，允许跳转
     */
    public void onNativeSplashAdDismissed() {
        // Passing true to calcCanJump marks this ad as finished, so the splash activity is allowed
        // to leave.
        ULSplashActivity.calcCanJump(true);
    }


    private static final String TAG_DISMISS_DELAY = "onNativeSplashAdDismissedDelay";
    private void onNativeSplashAdDismissedDelay() {
        // Marks the ad closed before the short delay, so its state is already updated when the
        // jump is allowed.
        setOpened(false);
        ScheduledManager.getInstance().cancel(TAG_DISMISS_DELAY);

        // The jump is allowed 200 ms after the skip tap. Cancelling by TAG_DISMISS_DELAY first
        // means repeated taps keep one pending dismissal.
        SimpleTrigger simpleTrigger = new SimpleTrigger(TAG_DISMISS_DELAY, new Date(System.currentTimeMillis()+200), new Job() {
            @Override
            public void execute(Trigger trigger) {
               new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        onNativeSplashAdDismissed();
                    }
                });
            }
        });
        ScheduledManager.getInstance().schedule(simpleTrigger);
    }

}
