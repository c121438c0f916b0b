/*
 * Pairs a name with the Job to run and leaves the fire time to subclasses. ScheduledManager reads
 * all three and uses the name as the key for cancelling.
 */
package cn.norrovia.utils.timer.trigger;

import cn.norrovia.utils.timer.schedule.Job;

import java.util.Date;

/**
 * 有名字的定时触发器，同名的触发器可被取消
 */
public abstract class Trigger {
    private final String name;
    private final Job job;

    protected Trigger(String name, Job job) {
        this.name = name;
        this.job = job;
    }

    public String getName() {
        return name;
    }

    public Job getJob() {
        return job;
    }

    /**
     * @return 触发的时间
     */
    public abstract Date getFireTime();
}
