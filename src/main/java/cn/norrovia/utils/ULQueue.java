/*
 * First-in, first-out queue of any objects over a LinkedList, with no synchronization.
 */
package cn.norrovia.utils;

import java.util.LinkedList;

/**
 * 先进先出队列
 */
public class ULQueue {
    private final LinkedList<Object> list = new LinkedList<>();

    public void enQueue(Object obj) {
        list.addLast(obj);
    }

    public Object deQueue() {
        // An empty queue returns null instead of throwing, so a stored null cannot be told apart
        // from an empty queue.
        return list.isEmpty() ? null : list.removeFirst();
    }

    public int QueueLength() {
        return list.size();
    }
}
