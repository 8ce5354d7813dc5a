/*
 * Holds a runnable together with its due time, repeat flag and interval, which DelayTaskMgr's
 * worker reads and updates while holding the task's monitor. cancel() takes that same monitor, so
 * it waits out any run in progress, and the worker removes the task on its next pass.
 */
package anetwork.channel.task;

import android.os.SystemClock;

public class Task {

    /**
     * 执行的的runnable
     */
    Runnable runnable;

    /**
     * task的执行时间
     */
    public long excuteTime;

    /**
     * 重复任务调用时间间隔
     */
    public long repeatInterval;

    public volatile boolean isCancel = false;

    /**
     * 是否是循环任务
     */
    boolean isRepeat;

    /**
     * Creates a one-shot task with an interval of 0.
     */
    public Task(Runnable run) {
        this(run, false, 0);
    }

    /**
     * Setting the due time to now makes a queued task due on the worker's next pass.
     */
    public void updateExcuteTime() {
        excuteTime = SystemClock.elapsedRealtime();
    }

    /**
     * @param run 需要执行的runnable
     * @param isRepeat 是否是重复执行任务
     * @param repeatInterval 如果是重复执行任务，那么调用时间间隔
     */
    public Task(Runnable run, boolean isRepeat, int repeatInterval) {
        runnable = run;
        this.isRepeat = isRepeat;
        this.repeatInterval = repeatInterval;
        // With isRepeat set and an interval of 0, the task comes due again immediately and runs on
        // every pass, about every 200 ms.
        excuteTime = SystemClock.elapsedRealtime();
    }

    public synchronized void cancel() {
        isCancel = true;
    }

    @Override
    public String toString() {
        return "Task [runnable=" + runnable + ", excuteTime=" + excuteTime + ", repeatInterval=" + repeatInterval + ", isCancel="
                + isCancel + ", isRepeat=" + isRepeat + "]";
    }
}
