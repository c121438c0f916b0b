/*
 * Immutable holder pairing a loaded native ad object, typed as Object, with the view group that
 * holds its views.
 */
package cn.norrovia.base.adv;

import android.view.ViewGroup;

/**
 * 原生广告加载结果：sdk的广告对象与承载广告视图的容器
 */
public class ULAdvNativeResponseDataItem {
    private final Object response;
    private final ViewGroup containerView;

    public ULAdvNativeResponseDataItem(Object response, ViewGroup containerView) {
        this.response = response;
        this.containerView = containerView;
    }

    public Object getResponse() {
        return response;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }
}
