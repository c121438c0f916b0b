/*
 * Carries one dispatch's data and a stop flag. The dispatcher creates a new event per dispatch and
 * checks the flag after each listener.
 */
package cn.norrovia.events;

/**
 * 事件对象，由ULEventDispatcher派发
 */
public class ULEvent {
    public Object data;
    private boolean stopped = false;

    public ULEvent(Object data) {
        this.data = data;
    }

    /**
     * 阻止后续监听者收到该事件
     */
    public void stopImmediatePropagation() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }
}
