/*
 * Creates native ad items on request. ULAdvNativeManager calls getItem, then calls load on the
 * item returned.
 */
package cn.norrovia.base.adv;

import android.app.Activity;

/**
 * 为一个广告位参数提供原生广告条目
 */
public interface ULAdvINativeItemProvider {
    ULAdvINativeObjectItem getItem(Activity activity, String id, ULAdvINativeItemCallBack callBack);
}
