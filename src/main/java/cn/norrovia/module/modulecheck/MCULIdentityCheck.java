/*
 * Builds a test panel for the identity-check module. initView first registers a listener for
 * identity-check callbacks. It then creates a callback text view, a row with the check and switch
 * buttons, and a row of minus, seconds field and plus controls, and finally wires the buttons.
 * Each callback is stored in callbackText and appended to callbackHistory; a tap on the text shows
 * the latest entry and a long press shows the full history. onClick relies on the buttons that
 * initView creates, and removeView drops the listener and clears the layouts.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

public class MCULIdentityCheck extends MCULBase {

    private static final String TAG = "MCULIdentityCheck";
    /**
     * Taken from MCULManager.sActivity on the first initView and kept from then on. It is used to
     * build views and to reach the UI thread.
     */
    private Activity mainActivity;

    private LinearLayout rootLayout;
    private TextView textCallback;
    private LinearLayout functionLayout1;
    private LinearLayout functionLayout2;
    private TextView textModuleName;
    private Button btnUpdate;
    private Button btnCheck;
    private Button btnReduce;
    private EditText editTime;
    private Button btnPlus;


    private final String moduleNameText = "雷兽实名认证:";
    private final String btnUpdateText = "切换实名信息";
    private final String btnCheckText = "检查实名状态";

    private final String btnReduceText = "减";
    private final String editTimeText = "已游玩时间(s)";
    private final String btnPlusText = "加";

    /**
     * Holds every callback text received, one per line. It is not cleared in this class, so the
     * history survives removeView.
     */
    private StringBuilder callbackHistory = new StringBuilder();
    //最近一次回调的信息
    private String callbackText = "";
    @Override
    public View getGroupLayout() {
        return rootLayout;
    }

    @Override
    public void updateUi() {

    }

    @Override
    public void initView() {
        ULLog.i(TAG, "initView");
        if (mainActivity == null) {
            mainActivity = MCULManager.sActivity;
        }

        // The listener is added before the views exist. Its runnable writes to textCallback, which
        // is assigned further down in this method.
        addBackListener();

        //初始化配置
        this.initData();

        //create root layout
        rootLayout = MCULModuleLayoutCreater.getModuleCommonLayout(mainActivity);

        //create logic layout
        //回调信息窗口
        textCallback = MCULModuleLayoutCreater.getModuleCommonText(mainActivity);
        textCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbackText != null && !callbackText.isEmpty()) {
                    textCallback.setText(callbackText);
                }else {
                    textCallback.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }
            }
        });
        textCallback.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text = callbackHistory.toString();
                if(!text.isEmpty()) {
                    textCallback.setText(text);
                }else {
                    textCallback.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }
                // Returning true consumes the long press, so no click fires after it and the
                // history text stays shown.
                return true;
            }
        });
        MCULModuleLayoutCreater.setInterceptListener(textCallback);
        rootLayout.addView(textCallback);


        //功能按钮
        functionLayout1 = MCULModuleLayoutCreater.getSameLayout(mainActivity);
        textModuleName = MCULModuleLayoutCreater.getSameText(mainActivity, moduleNameText);
        btnUpdate = MCULModuleLayoutCreater.getSameButton(mainActivity, btnUpdateText);
        btnCheck = MCULModuleLayoutCreater.getSameButton(mainActivity, btnCheckText);
        functionLayout1.addView(textModuleName);
        // The check button is added before the switch button, so it appears first even though it
        // was created second.
        functionLayout1.addView(btnCheck);
        functionLayout1.addView(btnUpdate);
        rootLayout.addView(functionLayout1);

        //游戏时长控制
        functionLayout2 = MCULModuleLayoutCreater.getSameLayout(mainActivity);
        btnReduce = MCULModuleLayoutCreater.getSameButton(mainActivity, btnReduceText);
        editTime = MCULModuleLayoutCreater.getSameEdit(mainActivity, editTimeText);
        btnPlus = MCULModuleLayoutCreater.getSameButton(mainActivity, btnPlusText);
        functionLayout2.addView(btnReduce);
        functionLayout2.addView(editTime);
        functionLayout2.addView(btnPlus);
        rootLayout.addView(functionLayout2);

        //注册点击事件
        this.onClick();

    }

    /**
     * 添加回调事件监听，在initview最前端执行
     */
    private void addBackListener(){
        ULEventDispatcher.getInstance().addEventListener("eventIdentityCheckCallBack"
                , -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(final ULEvent event) {
                // This stops any other listener on this event from receiving it.
                event.stopImmediatePropagation();
                // Views may only be changed on the UI thread, and the event can arrive on another
                // thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // event.data must be a String; any other type throws a ClassCastException
                        // here.
                        callbackText = (String) event.data;
                        textCallback.setText(callbackText);
                        callbackHistory.append(callbackText).append("\n");
                    }
                });
            }
        });
    }

    @Override
    public void removeView() {
        ULLog.i(TAG, "removeView:");
        removeEventListener();
        if (functionLayout1 != null) {
            functionLayout1.removeAllViews();
            functionLayout1.removeAllViewsInLayout();
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout.removeAllViewsInLayout();
        }

    }

    private void removeEventListener(){
        // This removes the dispatcher's whole entry for the event name, so any other listener
        // registered under that name is removed too.
        ULEventDispatcher.getInstance().eventsMap.remove("eventIdentityCheckCallBack");
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick() {
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog event is sent with the value true, while the status check below sends
                // null.
                ULEventDispatcher.getInstance().dispatchEventWith("eventShowIdentityDialog", true);
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ULEventDispatcher.getInstance().dispatchEventWith("eventCheckIdentityStatus", null);
            }
        });

        btnReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editTime.getText().toString();
                // Empty or non-numeric input leaves seconds at 0. Zero passes the multiple-of-10
                // check, so a modify event with 0 is still dispatched.
                int seconds = 0;
                try {
                    // A value too large for an int also throws here, so it falls back to 0 as
                    // well.
                    seconds = Integer.parseInt(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For example, 25 gives a remainder of 5, so the toast shows and nothing is sent,
                // while 30 gives 0 and a modify event is sent.
                if (seconds % 10 != 0) {
                    ULTool.showToast(NorroViaManager.getGameActivity(), "请输入10的倍数");
                    return;
                }
                // The value is negated, so 30 is sent as -30. A typed "-30" becomes +30, which
                // adds time instead.
                ULEventDispatcher.getInstance().dispatchEventWith("evenModifyEntertainmentTime", -seconds);
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editTime.getText().toString();
                int seconds = 0;
                try {
                    seconds = Integer.parseInt(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (seconds % 10 != 0) {
                    ULTool.showToast(NorroViaManager.getGameActivity(), "请输入10的倍数");
                    return;
                }
                // The value is sent unchanged, so a negative entry lowers the time.
                ULEventDispatcher.getInstance().dispatchEventWith("evenModifyEntertainmentTime", seconds);
            }
        });
    }
}
