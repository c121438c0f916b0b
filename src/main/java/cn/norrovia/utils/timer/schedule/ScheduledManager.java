/*
 * Runs each Trigger's Job once at the trigger's fire time, on one shared daemon thread. The
 * pending future is kept under the trigger name so it can be cancelled by name.
 */
package cn.norrovia.utils.timer.schedule;

import cn.norrovia.utils.timer.trigger.Trigger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 在后台线程按触发器的时间执行一次任务
 */
public class ScheduledManager {
    private static ScheduledManager instance;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ScheduledManager");
            // As a daemon thread, a pending job does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, ScheduledFuture<?>> futures = new HashMap<>();

    public static synchronized ScheduledManager getInstance() {
        if (instance == null) {
            instance = new ScheduledManager();
        }
        return instance;
    }

    public synchronized void schedule(final Trigger trigger) {
        // A fire time 3000 ms ahead gives a delay of 3000. A time already past gives 0, so the job
        // runs as soon as the thread is free.
        long delay = Math.max(0, trigger.getFireTime().getTime() - System.currentTimeMillis());
        // Scheduling again under an existing name replaces the stored future without cancelling
        // the old one, so both still run but only the newer one can be cancelled.
        futures.put(trigger.getName(), executor.schedule(new Runnable() {
            @Override
            public void run() {
                trigger.getJob().execute(trigger);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel(String name) {
        ScheduledFuture<?> future = futures.remove(name);
        if (future != null) {
            // With cancel(false), a job that has already started runs to the end. An unknown name
            // does nothing.
            future.cancel(false);
        }
    }
}
