/*
 * Shows AlertDialogs on the activity's UI thread, so callers on any thread can use it. showMessage
 * gives a one-button message with an optional dismiss listener. showOperationMessage gives a
 * two-button choice whose buttons run optional callbacks. Both dialogs are non-cancelable, so back
 * presses and outside touches do not close them and only a button does.
 */
package cn.norrovia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.utils.CPResourceUtil;

/**
 * 提示弹窗，可在任意线程调用
 */
public class ULDialog {

    public interface OnClickListener {
        void onClick();
    }

    public static void showMessage(Activity activity, String title, String msg) {
        // Passes a null dismiss listener, so nothing runs when the dialog closes.
        showMessage(activity, title, msg, null);
    }

    public static void showMessage(final Activity activity, final String title, final String msg, final DialogInterface.OnDismissListener dismissListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(CPResourceUtil.getStringId(activity, "ul_btn_confirm"), null)
                        .create();
                // Set on the created dialog, so the listener runs after the confirm button closes
                // it. The button text comes from the string resource "ul_btn_confirm", looked up
                // by name.
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
            }
        });
    }

    /**
     * 两个按钮的弹窗，监听为空时只关闭弹窗
     */
    public static void showOperationMessage(final Activity activity, final String title, final String msg, final String btn1, final String btn2,
                                            final OnClickListener listener1, final OnClickListener listener2) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(btn1, clickListener(listener1))
                        .setNegativeButton(btn2, clickListener(listener2))
                        .show();
            }
        });
    }

    /**
     * Wraps a listener that may be null. AlertDialog buttons dismiss the dialog after their click
     * handler, so either button closes it whether or not a listener was given.
     */
    private static DialogInterface.OnClickListener clickListener(final OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        };
    }
}
