/*
 * Base for ad objects, one per configured argument, holding the argument, type and key each was
 * created with. ULAdvManager creates subclasses through a public one-String constructor. Each
 * subclass must therefore supply its own advType and advKey to this constructor.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ULLog;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

/**
 * 广告对象的基类：一个广告位参数对应一个对象
 */
public abstract class ULAdvObjectBase {
    private static final String TAG = "ULAdvObjectBase";
    private final String arg;
    private final String advType;
    private final String advKey;
    protected boolean initState = false;
    private int preLoadState = 0;
    private boolean opened = false;

    public ULAdvObjectBase(String arg, String advType, String advKey) {
        this.arg = arg;
        this.advType = advType;
        this.advKey = advKey;
    }

    public String getArg() {
        return arg;
    }

    public String getAdvType() {
        return advType;
    }

    public String getAdvKey() {
        return advKey;
    }

    public void setPreLoadState(int preLoadState) {
        this.preLoadState = preLoadState;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * 主类sdk初始化结果
     */
    public void receiveMainClassInitState(boolean state) {
        ULLog.i(TAG, advKey + " receiveMainClassInitState:" + state);
        // Logs the state, then hands it to the subclass's receiveInitState.
        receiveInitState(state);
    }

    /**
     * 把信息发给模块检查页面
     */
    public void dispatchFailMsgToMc(String eventName, String msg) {
        // Dispatched synchronously on the calling thread, with msg as the event data.
        ULEventDispatcher.getInstance().dispatchEventWith(eventName, msg);
    }

    public abstract void receiveInitState(boolean value);

    public abstract void showAdv(JsonObject showData);

    protected abstract void receiveMainActivityCreate();

    protected abstract void receiveSetVersion();

    protected abstract void initAdv();

    public abstract void onDisposeModule();
}
