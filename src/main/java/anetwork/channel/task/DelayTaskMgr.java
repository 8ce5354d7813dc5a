/*
 * Runs Task runnables on one shared background thread, either once after a delay or repeatedly at
 * an interval. A sender stamps a due time on the elapsed-realtime clock, adds the task to the
 * shared list under the list's monitor, and then makes sure a worker thread is running. The worker
 * takes a snapshot of the list on each pass and runs due tasks while holding each task's monitor.
 * It then drops cancelled tasks and finished one-shot tasks, and sleeps 200 ms between passes.
 * After a long run of passes that find no tasks, it stops itself.
 */
package anetwork.channel.task;

import android.os.SystemClock;

import java.util.ArrayList;

import mtopsdk.common.util.TBSdkLog;

public class DelayTaskMgr {
    private static final String TAG = "ANet.DelayTaskMgr";

    /**
     * Both are in milliseconds; only passes that find the list empty add to the idle count, so the
     * worker stops after 60000 / 200 = 300 such passes in a row.
     */
    private static long MAX_IDLE_TIME  = 60 * 1000;
    private static long CHECK_INTERVAL = 200;

    /**
     * mTasks is guarded by its own monitor, while lock guards only the worker reference.
     */
    static ArrayList<Task> mTasks = new ArrayList<Task>();
    static CAsyncTask      worker = null;
    static Object          lock   = new Object();

    /**
     * The due time overwrites the one set in the Task constructor; for example, a delay of 500 at
     * clock 10000 makes the task due at 10500, and it runs on the first pass at or after that.
     */
    public static void sendTaskDelayed(Task task, long delayMills) {
        task.excuteTime = SystemClock.elapsedRealtime() + delayMills;
        synchronized (mTasks) {
            mTasks.add(task);
        }
        // The task is added before the worker check, so a worker started here already sees it in
        // its first snapshot.
        checkOnce();
    }

    /**
     * 立即执行
     * 
     * @param task
     */
    public static void sendTask(Task task) {
        sendTaskDelayed(task, 0);
    }

    /**
     * Under lock at most one worker is created and started; a worker that has stopped, or is
     * stopping, is replaced by a new one, and clears its reference on exit only if it is still the
     * current one.
     */
    private static void checkOnce() {
        synchronized (lock) {
            if (worker == null || !worker.isRunning) {
                worker = new CAsyncTask();
                worker.isRunning = true;
                worker.start();
            }
        }
    }

    static class CAsyncTask extends Thread {
        volatile boolean isRunning  = false;
        /**
         * Milliseconds slept over consecutive empty passes; any non-empty pass resets it to 0.
         */
        private long sleepTime = 0;

        @Override
        public void run() {
            try {
                while (isRunning) {
                    // The worker walks a copy taken under the lock that senders add under.
                    ArrayList<Task> tasks;
                    synchronized (mTasks) {
                        tasks = new ArrayList<Task>(mTasks);
                    }
                    if (tasks.size() > 0) {
                        sleepTime = 0;
                        Task task = null;
                        ArrayList<Task> needRemoveTask = null;
                        for (int i = 0; i < tasks.size(); i++) {
                            task = tasks.get(i);
                            // Task.cancel() is synchronized on this same monitor, so a cancel call
                            // waits for a running runnable to return, and a task cancelled before
                            // the check is never run.
                            synchronized (task) {
                                if (task.isCancel) {
                                    if (needRemoveTask == null) {
                                        needRemoveTask = new ArrayList<Task>();
                                    }
                                    needRemoveTask.add(task);
                                } else if (task.excuteTime <= SystemClock.elapsedRealtime()) {
                                    // 重新执行时，只要更新下一次的执行时间即可; a runnable that
                                    // throws does not stop the worker
                                    try {
                                        task.runnable.run();
                                    } catch (Throwable e) {
                                        TBSdkLog.e(TAG, "task thread error", e);
                                    }
                                    // The next due time counts from the end of the run, so with an
                                    // interval of 1000 and a runnable taking 300 ms, starts come
                                    // at least 1300 ms apart.
                                    task.excuteTime = SystemClock.elapsedRealtime() + task.repeatInterval;
                                    if (!task.isRepeat) {
                                        if (needRemoveTask == null) {
                                            needRemoveTask = new ArrayList<Task>();
                                        }
                                        needRemoveTask.add(task);
                                    }
                                }
                            }
                        }
                        if (needRemoveTask != null && needRemoveTask.size() > 0) {
                            synchronized (mTasks) {
                                // Task does not override equals, so removal goes by identity, and
                                // tasks that senders add during the pass stay in the list.
                                mTasks.removeAll(needRemoveTask);
                            }
                        }

                        // A due task can still wait up to one sleep, plus the time the pass takes,
                        // after its due time.
                        try {
                            Thread.sleep(CHECK_INTERVAL);
                        } catch (InterruptedException e) {
                            TBSdkLog.e(TAG, "thread sleep error", e);
                        }
                    } else {
                        try {
                            Thread.sleep(CHECK_INTERVAL);
                            sleepTime += CHECK_INTERVAL;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (sleepTime >= MAX_IDLE_TIME) {
                        // a task sent during the last sleep keeps the worker on
                        synchronized (mTasks) {
                            isRunning = !mTasks.isEmpty();
                        }
                    }
                }
                synchronized (lock) {
                    if (worker == this) {
                        worker = null;
                    }
                }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "task thread error", e);
            }
        }
    }

}
