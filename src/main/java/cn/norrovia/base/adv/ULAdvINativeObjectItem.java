/*
 * A single native ad that starts loading when load is called.
 */
package cn.norrovia.base.adv;

/**
 * 一条原生广告，加载结果通过ULAdvINativeItemCallBack回调
 */
public interface ULAdvINativeObjectItem {
    void load();
}
