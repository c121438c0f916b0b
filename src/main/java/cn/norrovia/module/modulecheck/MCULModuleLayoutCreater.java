/*
 * Builds the plain Android views that module-check pages are assembled from. Each factory returns
 * a new, unattached view with only a few properties set, and no state is shared between calls.
 * getModuleCommonLayout gives the vertical page container and getModuleCommonText the fixed-height
 * box for callback info. setInterceptListener lets that box scroll inside an outer scrolling page,
 * and the getSame* helpers build one horizontal row of label, button and weighted input.
 */
package cn.norrovia.module.modulecheck;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 模块检查页面的通用控件
 */
public class MCULModuleLayoutCreater {

    public static LinearLayout getModuleCommonLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, not dp, so the visible gap changes with screen density.
        layout.setPadding(16, 16, 16, 16);
        return layout;
    }

    /**
     * 回调信息窗口，文字多时在窗口内滚动
     */
    public static TextView getModuleCommonText(Context context) {
        TextView textView = new TextView(context);
        // The height is fixed at 300 pixels, so longer text scrolls inside the box through
        // ScrollingMovementMethod instead of making it taller.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        textView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        textView.setTextColor(Color.BLACK);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
        return textView;
    }

    /**
     * 触摸时不让外层的滚动页面拦截，使回调信息可以在页面内滚动
     */
    public static void setInterceptListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down or moving, the parent is asked not to intercept, so the
                // text view receives the vertical drags. On ACTION_UP the request is released.
                // Returning false lets the view's own scrolling, click and long-press handling
                // still run.
                v.getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                return false;
            }
        });
    }

    public static LinearLayout getSameLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public static TextView getSameText(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        return textView;
    }

    public static Button getSameButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        return button;
    }

    public static EditText getSameEdit(Context context, String hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        // Width 0 with weight 1 makes the edit box take all horizontal space left over after its
        // siblings in a horizontal row.
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return editText;
    }
}
