/*
 * Shows a draggable floating ball in its own application panel window, plus a centred menu window
 * that starts hidden; both are added through the activity's WindowManager on the UI thread.
 * Touches on the ball drag its window by the finger's raw screen offset. A tap snaps the ball to
 * the nearer screen edge and opens an anti-addiction notice built from the stored identity type
 * and the counted play time. The last frame of that snap toggles the menu through
 * isFloatMenuDisplayable, and the public setters post to the UI thread to show or hide the ball
 * and its remaining-time text.
 */
package cn.norrovia.module.sdk;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norrovia.base.ULLog;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.icheck.ULCountTool;
import cn.norrovia.module.sdk.icheck.ULEntertainTimeCheck;
import cn.norrovia.module.sdk.icheck.ULIdentityTool;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.widget.ULDialog;

/**
 * 悬浮菜单
 * 主要包括显示防沉迷时间功能
 */
public class ULFloatMenu {

    // 屏幕密度 = dpi/160;
    private float density;

    /**
     * Toggled once per click, on the last frame of its snap to the edge; the float menu shows while
     * it is set.
     */
    private boolean isFloatMenuDisplayable;

    /**
     * Supplies the WindowManager, the resources and the UI thread for every step, and is the
     * context for both views and all dialogs.
     */
    private Activity mActivity;

    /**
     * Read once in the constructor from the display metrics, in pixels. onClick compares the ball
     * centre with half of this width, and the width itself is the right-edge snap target.
     */
    private float screenWidth;
    private float screenHeight;

    // WindowManager
    private WindowManager mWindowManager;
    // 实例化最外层容器的LayoutParams
    private WindowManager.LayoutParams mFloatBallLayoutParams;
    /**
     * Layout for the menu window; it is set once, centred, and not changed afterwards.
     */
    private WindowManager.LayoutParams mFloatMenuLayoutParams;

    /**
     * Gesture state written by the touch listener: down and up values hold view-local coordinates
     * used to detect taps, the Raw values hold screen coordinates, and downView holds the window
     * position at touch-down that drags are measured from.
     */
    private float downX = 0;
    private float downY = 0;
    private float upX = 0;
    private float upY = 0;
    private float downRawX = 0;
    private float downRawY = 0;
    private float upRawX = 0;
    private float upRawY = 0;
    private float downViewX = 0;
    private float downViewY = 0;

    private FloatBallView floatBallView;
    private FloatMenuView floatMenuView;

    private ULFloatMenu() {

    }

    /**
     * Everything except reading the metrics is posted with runOnUiThread, which runs at once on
     * the UI thread and is queued otherwise. Until it runs, the layout params and both views stay
     * null, which is why the remaining-time setters check floatBallView.
     */
    public ULFloatMenu(Activity activity) {
        this.mActivity = activity;
        mWindowManager = activity.getWindowManager();
        this.density = activity.getResources().getDisplayMetrics().density;
        this.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        initFloatBallView();
        initFloatMenuView();
    }

    private void initFloatBallView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 设置Window
                // 实例化最外层容器的LayoutParams
                mFloatBallLayoutParams = new WindowManager.LayoutParams();
                // 设置风格（type）为应用面板窗口
                mFloatBallLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                // 设置像素格式（format）
                mFloatBallLayoutParams.format = PixelFormat.RGBA_8888;
                // 允许不在应用区域的触摸，不能获得焦点，接收窗口外的触摸事件
                mFloatBallLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                // 设置浮动窗口大小
                mFloatBallLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mFloatBallLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mFloatBallLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗口至左上角
                // 以屏幕左上角为原点
                mFloatBallLayoutParams.x = 0;
                // The ball starts 100 pixels below the top-left corner; the gravity makes x and y
                // offsets from that corner.
                mFloatBallLayoutParams.y = 100;
                floatBallView = new FloatBallView(mActivity);
                mWindowManager.addView(floatBallView, mFloatBallLayoutParams);
                // Returning true keeps the move and up events of the gesture coming to this
                // listener.
                floatBallView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // The window position and the pointer are recorded together, so
                                // each move is applied as an offset from the touch-down state
                                // rather than by adding per-event deltas.
                                downViewX = mFloatBallLayoutParams.x;
                                downViewY = mFloatBallLayoutParams.y;
                                downX = event.getX();
                                downY = event.getY();
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Raw coordinates are used because view-local ones shift with the
                                // window while it is dragged. Example: a touch-down at raw (50,
                                // 300) with the window at (0, 100), then a move to raw (80, 350),
                                // puts the window at (30, 150).
                                float moveX = event.getRawX() - downRawX;
                                float moveY = event.getRawY() - downRawY;
                                mFloatBallLayoutParams.x = (int) (downViewX + moveX);
                                mFloatBallLayoutParams.y = (int) (downViewY + moveY);
                                mWindowManager.updateViewLayout(v, mFloatBallLayoutParams);
                                onMoving();
                                break;
                            case MotionEvent.ACTION_UP:
                                upX = event.getX();
                                upY = event.getY();
                                upRawX = event.getRawX();
                                upRawY = event.getRawY();
                                // A tap is an up whose view-local point equals the down point
                                // exactly; the raw values are stored but not compared.
                                if (downX == upX && downY == upY) {
                                    onClick();
                                }
                                break;
                        }
                        return true;
                    }
                });
            }
        });
    }

    private void initFloatMenuView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 设置Window
                // 实例化最外层容器的LayoutParams
                mFloatMenuLayoutParams = new WindowManager.LayoutParams();
                // 设置风格（type）为应用面板窗口
                mFloatMenuLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                // 设置像素格式（format）
                mFloatMenuLayoutParams.format = PixelFormat.RGBA_8888;
                // 允许不在应用区域的触摸，不能获得焦点，接收窗口外的触摸事件
                mFloatMenuLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

                // 设置浮动窗口大小
                mFloatMenuLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mFloatMenuLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mFloatMenuLayoutParams.gravity = Gravity.CENTER;// 调整悬浮窗口至屏幕中央
                mFloatMenuLayoutParams.x = 0;
                mFloatMenuLayoutParams.y = 0;
                floatMenuView = new FloatMenuView(mActivity);
                floatMenuView.setVisibility(View.GONE);
                mWindowManager.addView(floatMenuView, mFloatMenuLayoutParams);
            }
        });
    }

    /**
     * Snaps the ball to the nearer edge, then shows a notice chosen by identity type; identity
     * types other than the two handled cases get only the snap.
     */
    private void onClick() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int currentX = mFloatBallLayoutParams.x;
                int floatBallWidth = floatBallView.getMeasuredWidth();
                // Example: x 300 and width 100 give a centre of 350. On a 1080-pixel-wide screen
                // that is left of 540, so the ball animates to x 0; a centre of 540 or more sends
                // it to x equal to the screen width.
                int centerX = currentX + floatBallWidth / 2;
                if (centerX < screenWidth / 2) {
                    // clicked is true for both snaps here, so the last frame of the snap toggles
                    // the menu.
                    startMoveToSide(currentX, 0, true);
                } else {
                    startMoveToSide(currentX, (int) screenWidth, true);
                }

                ULIdentityTool.IdentityInfo identityInfo = ULIdentityTool.getInstance().loadIdentityInfo(mActivity);
                int identityType = identityInfo.getIdentityType();
                switch (identityType) {
                    case ULIdentityTool.IDENTITY_TYPE_TOURIST: {
                        // 游客
                        int countEntertainLimit15Day = (int) ULCountTool.getInstance().get(ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_BY_15_DAY_KEY, ULCountTool.MAP_KEY);
                        ULLog.i(String.format("15天内已游戏时长:%s", countEntertainLimit15Day / 1000));
                        // Remaining minutes are the 15-day limit minus the count, divided by 60000
                        // with integer division, so 1,799,999 ms left shows as 29.
                        String strRemainGameTimeNotice = String.format(mActivity.getResources().getString(CPResourceUtil.getStringId(mActivity, "ul_identity_check_anti_addiction_tourist_game_time_notice")), (ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_BY_15_DAY - countEntertainLimit15Day) / (60 * 1000));
                        // The second button opens the identity dialog directly instead of going
                        // through the event used by the menu item.
                        ULDialog.showOperationMessage(mActivity, ULIdentityTool.IDENTITY_NOTICE_TITLE, strRemainGameTimeNotice, "确定", "实名认证", null, new ULDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                ULIdentityTool.getInstance().showIdentityDialog(mActivity, false);
                            }
                        });
                        break;
                    }
                    case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE: {
                        // For this type, the per-day count is compared with a daily limit instead
                        // of the 15-day one.
                        int countEntertainLimitOnDay = (int) ULCountTool.getInstance().get(ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_ON_DAY_KEY, ULCountTool.MAP_KEY);
                        ULLog.i("最近一日已游戏时长:" + countEntertainLimitOnDay);
                        int maxGameTimeLimitOnDay;
                        String format;
                        // The holiday check picks both the message template and the limit, so the
                        // two always match.
                        if (ULEntertainTimeCheck.getInstance().isHoliday()) {
                            format = mActivity.getResources().getString(CPResourceUtil.getStringId(mActivity, "ul_identity_check_anti_addiction_holiday_remain_game_time_notice"));
                            maxGameTimeLimitOnDay = ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_ON_HOLIDAY;
                        } else {
                            format = mActivity.getResources().getString(CPResourceUtil.getStringId(mActivity, "ul_identity_check_anti_addiction_common_day_remain_game_time_notice"));
                            maxGameTimeLimitOnDay = ULEntertainTimeCheck.ENTERTAIN_TIME_LIMIT_ON_COMMON_DAY;
                        }
                        // Example: 5,400,000 ms allowed and 3,600,000 ms played leave 1,800,000
                        // ms, shown as 30 minutes.
                        int remainGameTimeLimitOnDay = maxGameTimeLimitOnDay - countEntertainLimitOnDay;
                        String strRemainGameTimeNotice = String.format(format, remainGameTimeLimitOnDay / (60 * 1000));
                        ULDialog.showMessage(mActivity, ULIdentityTool.IDENTITY_NOTICE_TITLE, strRemainGameTimeNotice);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Animates the ball window's x from start to end over 200 ms at constant speed, updating the
     * window layout on every frame; clicked says whether the finish toggles the menu.
     */
    private void startMoveToSide(final int start, final int end, final boolean clicked) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = ValueAnimator.ofInt(start, end);
                animator.setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ofInt makes the animated value an Integer, which is cast from the Object
                        // that getAnimatedValue returns.
                        Integer currentValue = (Integer) animation.getAnimatedValue();//获取当前动画的进度值
                        mFloatBallLayoutParams.x = currentValue;
                        mWindowManager.updateViewLayout(floatBallView, mFloatBallLayoutParams);
                        // Only the last frame (fraction 1) of a click's snap flips the flag, once.
                        if (animation.getAnimatedFraction() == 1 && clicked) {
                            isFloatMenuDisplayable = !isFloatMenuDisplayable;
                            floatMenuView.setVisibility(isFloatMenuDisplayable ? View.VISIBLE : View.GONE);
                        }
                    }
                });
                animator.setInterpolator(new LinearInterpolator());//匀速线性插值器
                animator.start();
            }
        });
    }

    private void onMoving() {
        ULLog.i("onMoving");
    }

    /**
     * Hiding hides both the ball and the menu. Showing brings back only the ball, leaving the menu
     * and isFloatMenuDisplayable unchanged.
     */
    public void setDisplay(final boolean display) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (display) {
                    floatBallView.setVisibility(View.VISIBLE);

                } else {
                    floatBallView.setVisibility(View.GONE);
                    floatMenuView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The text goes into the ball's remaining-time label; a call made before the ball exists is
     * dropped.
     */
    public void setRemainTime(final String strRemainTime) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (floatBallView != null) {
                    floatBallView.tvRemainTime.setText(strRemainTime);
                }
            }
        });
    }

    /**
     * 显示剩余防沉迷时间
     *
     * @param show true显示，false不显示
     */
    public void setShowRemainTime(final boolean show) {
        // GONE rather than INVISIBLE also removes the label's space from the ball's layout.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (floatBallView != null) {
                    if (show) {
                        floatBallView.tvRemainTime.setVisibility(View.VISIBLE);
                    } else {
                        floatBallView.tvRemainTime.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Ball content inflated from a layout resource looked up by name. tvRemainTime is its
     * remaining-time label, written by setRemainTime and shown or hidden by setShowRemainTime.
     */
    private class FloatBallView extends FrameLayout {
        public TextView tvRemainTime;

        public FloatBallView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(CPResourceUtil.getLayoutId(context, "ul_float_ball"), this, true);
            tvRemainTime = findViewById(CPResourceUtil.getId(context, "ul_float_ball_remain_time"));
        }
    }

    /**
     * Menu content with a close button and an identity item, both looked up by resource name.
     */
    private class FloatMenuView extends RelativeLayout {

        private ImageButton btnClose;

        private RelativeLayout itemIdentity;

        public FloatMenuView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(CPResourceUtil.getLayoutId(context, "ul_float_menu"), this, true);
            initView(context);
        }

        private void initView(Context context) {
            btnClose = findViewById(CPResourceUtil.getId(context, "ul_btn_close_float_menu"));
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the view is hidden and isFloatMenuDisplayable is left as it is, so the
                    // next ball tap flips it from its current value.
                    setVisibility(View.INVISIBLE);
                }
            });

            itemIdentity = findViewById(CPResourceUtil.getId(context, "ul_float_menu_item_identity"));
            itemIdentity.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ULIdentityCheck listens for this event and posts the identity dialog to the
                    // main thread.
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowIdentityDialog", false);
                }
            });
        }
    }
}
