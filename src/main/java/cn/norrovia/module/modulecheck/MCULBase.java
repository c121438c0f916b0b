/*
 * Contract for one module-check panel. MCULManager calls initView, takes getGroupLayout, and calls
 * removeView when its page is destroyed.
 */
package cn.norrovia.module.modulecheck;

import android.view.View;

/**
 * 模块检查页面中一个模块的面板
 */
public abstract class MCULBase {
    public abstract View getGroupLayout();

    public abstract void updateUi();

    public abstract void initView();

    public abstract void removeView();

    public abstract void initData();

    public abstract void onClick();
}
