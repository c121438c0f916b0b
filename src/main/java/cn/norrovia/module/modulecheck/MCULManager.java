/*
 * Shows the module-check page. For each name in a_sdk_modules it creates the panel class MC<name>
 * from this package, builds it, and stacks its layout in a scrolling column. Only panels that were
 * built and added are kept. onDestroy tells each kept panel to remove its views and listeners,
 * then clears the static activity.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 模块检查页面：依次显示每个已配置模块的检查面板MC<模块名>
 */
public class MCULManager extends Activity {
    private static final String TAG = "MCULManager";
    public static Activity sActivity;
    private final List<MCULBase> panels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any panel is created, because panels read sActivity while building their
        // views.
        sActivity = this;
        ScrollView scrollView = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(column);
        for (JsonValue name : ULTool.GetJsonValArray(ULConfig.getConfigJsonObject(), "a_sdk_modules", new JsonArray())) {
            try {
                MCULBase panel = (MCULBase) Class.forName(MCULManager.class.getPackage().getName() + ".MC" + name.asString()).newInstance();
                panel.initView();
                column.addView(panel.getGroupLayout());
                panels.add(panel);
            } catch (ClassNotFoundException e) {
                // A module with no panel class is normal and is only logged. Other failures skip
                // that panel and leave it out of the list.
                ULLog.i(TAG, name.asString() + "无检查面板");
            } catch (Exception e) {
                ULLog.e(TAG, "创建检查面板失败:" + name + "," + e);
            }
        }
        setContentView(scrollView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (MCULBase panel : panels) {
            panel.removeView();
        }
        sActivity = null;
    }
}
