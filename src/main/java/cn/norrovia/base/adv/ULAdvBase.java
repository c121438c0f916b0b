package cn.norrovia.base.adv;

import cn.norrovia.base.ULModuleBase;

/**
 * 广告主类的基类
 */
public abstract class ULAdvBase extends ULModuleBase {
    /**
     * 注册展示广告的事件
     */
    public abstract void addListener();

    /**
     * 把sdk的初始化结果通知给本主类的广告对象
     */
    public abstract void notifyInitState(boolean state);
}
