/*
 * Process-wide registry of listeners by event name. addEventListener keeps each list ordered by
 * priority as it inserts. dispatchEventWith calls a snapshot of that list in order until a
 * listener stops the event.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件派发器：按事件名保存监听，优先级高的先收到，同优先级按添加顺序
 */
public class ULEventDispatcher {
    private static ULEventDispatcher instance;

    public Map<String, List<Listener>> eventsMap = new HashMap<>();

    public static synchronized ULEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ULEventDispatcher();
        }
        return instance;
    }

    public synchronized void addEventListener(String name, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> list = eventsMap.get(name);
        if (list == null) {
            list = new ArrayList<>();
            eventsMap.put(name, list);
        }
        int index = 0;
        // Skips every entry whose priority is at least the new one, so equal priorities keep
        // insertion order. Adding priority 0 to [5, 0, 0] puts it last; adding 2 puts it at index
        // 1.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callBack));
    }

    /**
     * 在调用者的线程上依次通知监听者，直到某个监听者阻止传播
     */
    public void dispatchEventWith(String name, Object data) {
        List<Listener> listeners;
        synchronized (this) {
            List<Listener> list = eventsMap.get(name);
            if (list == null) {
                return;
            }
            // Changes to the list during a dispatch do not affect the current one, and the
            // callbacks run outside the lock.
            listeners = new ArrayList<>(list);
        }
        ULEvent event = new ULEvent(data);
        for (Listener listener : listeners) {
            listener.callBack.callEvent(event);
            if (event.isStopped()) {
                break;
            }
        }
    }

    public static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }
}
