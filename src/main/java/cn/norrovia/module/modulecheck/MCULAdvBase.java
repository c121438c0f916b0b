/*
 * Builds one module-check panel for an ad module: a text view showing the latest ad callback, and
 * a row with a type spinner, a parameter field and a show button. Subclasses supply the names: the
 * callback event the panel listens to, the key used to build the show event, and the type list and
 * map set from initData. Pressing show dispatches a show event with the entered parameter.
 * removeView drops the callback listeners and the panel's views.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.norrovia.base.ULLog;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;

/**
 * 广告模块的检查面板：选择广告类型、输入参数后展示广告，显示广告的回调
 */
public abstract class MCULAdvBase extends MCULBase {
    private Activity mainActivity;
    private LinearLayout rootLayout;
    private TextView textCallback;
    private Spinner spinnerType;
    private EditText editParam;
    private Button btnShow;
    private String[] advTypeArray = new String[0];
    private HashMap<String, String> advTypeMap = new HashMap<>();

    public abstract String getTAG();

    public abstract String getMainClassName();

    public abstract String getCallBackEventName();

    public abstract String getModuleNameDesc();

    public abstract String getShowAdvEventKey();

    public void initAdvTypeArray(String[] array) {
        advTypeArray = array;
    }

    public void initAdvTypeMap(HashMap<String, String> map) {
        advTypeMap = map;
    }

    @Override
    public View getGroupLayout() {
        return rootLayout;
    }

    @Override
    public void initView() {
        ULLog.i(getTAG(), "initView:" + getMainClassName());
        // Read from MCULManager, which sets it before creating panels; the callback and the views
        // below depend on it.
        mainActivity = MCULManager.sActivity;
        // initData runs before the spinner adapter is built, so types set in it with
        // initAdvTypeArray are the ones listed. Without that call the list is empty.
        this.initData();

        rootLayout = MCULModuleLayoutCreater.getModuleCommonLayout(mainActivity);
        textCallback = MCULModuleLayoutCreater.getModuleCommonText(mainActivity);
        MCULModuleLayoutCreater.setInterceptListener(textCallback);
        rootLayout.addView(textCallback);
        ULEventDispatcher.getInstance().addEventListener(getCallBackEventName(), -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(final ULEvent event) {
                // Stopping propagation keeps the event from listeners ordered after this one:
                // those with priority below -1, and those with -1 added later.
                event.stopImmediatePropagation();
                // Dispatch may come from any thread, so the text update is posted to the UI
                // thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textCallback.setText(String.valueOf(event.data));
                    }
                });
            }
        });

        LinearLayout functionLayout = MCULModuleLayoutCreater.getSameLayout(mainActivity);
        functionLayout.addView(MCULModuleLayoutCreater.getSameText(mainActivity, getModuleNameDesc()));
        spinnerType = new Spinner(mainActivity);
        spinnerType.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, advTypeArray));
        functionLayout.addView(spinnerType);
        editParam = MCULModuleLayoutCreater.getSameEdit(mainActivity, "参数");
        functionLayout.addView(editParam);
        btnShow = MCULModuleLayoutCreater.getSameButton(mainActivity, "展示");
        functionLayout.addView(btnShow);
        rootLayout.addView(functionLayout);

        this.onClick();
    }

    @Override
    public void onClick() {
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows display names, and the map turns the selected one into a type
                // key. A choice with no entry gives null, which then appears as the text null in
                // the event name.
                String typeKey = advTypeMap.get(String.valueOf(spinnerType.getSelectedItem()));
                JsonObject data = new JsonObject();
                data.add("param", editParam.getText().toString().trim());
                data.add("isModuleCheck", true);
                // For example, a show key of Main and a type key of Splash give the event name
                // eventShowMainSplashAdv.
                ULEventDispatcher.getInstance().dispatchEventWith("eventShow" + getShowAdvEventKey() + typeKey + "Adv", data);
            }
        });
    }

    @Override
    public void removeView() {
        // Removes the whole listener list for that event name, including any listeners other code
        // added for it.
        ULEventDispatcher.getInstance().eventsMap.remove(getCallBackEventName());
        // rootLayout is still null if initView never ran.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
        }
    }
}
