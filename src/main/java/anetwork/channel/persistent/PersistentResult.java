/*
 * Tracks a persistent main SPDY session and keeps it alive with a repeating heartbeat task. The
 * task runs checkOnce, which sends a ping, or resets the stream when no ping reply arrived within
 * two intervals; each reply stamps mLastPingCallBackTime and resets the config's retry count.
 * Session failure or stream close stops the heartbeat and hands reconnection to
 * PersistentEngine.onFailed, so retry() here does nothing. onRequest restarts a cancelled
 * heartbeat while the app is in the foreground.
 */
package anetwork.channel.persistent;

import anetwork.channel.anet.AsyncResult;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;

public class PersistentResult extends AsyncResult {
    private final static String TAG = "ANet.PersistentResult";

    // 90秒检测一次
    private static int HEARTBEAT_TIME_INTERVAL = 1000 * 90;

    /** 上次ping callback收到的时间 */
    private long mLastPingCallBackTime;
    private Task task;

    public PersistentResult(RequestConfig config, Repeater forward, Statistics statistcs) {
        super(config, forward, statistcs);
        // In the constructor task is still null, so a new heartbeat task is always created here;
        // it runs only after startHeartBeat.
        task = createHeartBeatTask();

    }

    /**
     * 
     * 实现该方法后，停止定时心跳
     * 
     * */
    @Override
    public void onSessionFailed(int code) {
        TBSdkLog.i(TAG, "[onSessionFailed] errCode:" + code);
        stopHeartBeat();
        // Engine cleanup runs before the parent handling here, while on stream close the parent
        // runs first.
        PersistentEngine.onFailed(mConfig.getHost(), mConfig.getPort());
        super.onSessionFailed(code);
    }

    // 重试由PersistentEngine.onFailed负责
    @Override
    public void retry() {
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode statusCode) {
        TBSdkLog.i(TAG, "[onStreamCloseCallback] statusCode:" + statusCode);
        super.onStreamCloseCallback(statusCode);
        stopHeartBeat();
        PersistentEngine.onFailed(mConfig.getHost(), mConfig.getPort());
    }

    @Override
    public void spdyPingRecvCallback(SpdySession cbSession, long uniqueId, Object userData) {
        TBSdkLog.i(TAG, "[heartBeat ping callback]session:" + cbSession + " unique_id:" + uniqueId);
        // This timestamp is what checkOnce compares against to detect a missing reply.
        mLastPingCallBackTime = System.currentTimeMillis();
        mConfig.resetRetryTime();
        mCheckTask.cancel();
    }

    /**
     * 用户一般请求临时连接，这种情况也用于一般用户请求发现主流建立请求建立后，重启心跳检测
     * 
     */
    synchronized public void onRequest() {
        // A heartbeat still running is left alone; only a cancelled task is replaced and started.
        if (task.isCancel) {
            if (!XState.isAppBackground()) { // 只有前台才检测
                task = createHeartBeatTask();
                startHeartBeat();
            } else {
                TBSdkLog.i(TAG, "app is background");
            }
        }
    }

    public void startHeartBeat() {
        // A positive interval from the config overrides the default period.
        if (mConfig.getHeartInterval() > 0) {
            task.repeatInterval = mConfig.getHeartInterval();
        }
        // 定时ping
        mLastPingCallBackTime = System.currentTimeMillis();
        // Stamping the time first keeps checkOnce from reading an old reply time as a timeout.
        DelayTaskMgr.sendTask(task);
    }

    public void stopHeartBeat() {
        TBSdkLog.i(TAG, "[stopHeartBeat]");
        synchronized (task) {
            task.cancel();
        }
    }

    /**
     * 主动检测一次，效果等同于心跳ping
     * 
     */
    public void checkOnce() {
        // Each tick in the background cancels the task, so the heartbeat stops until onRequest
        // starts it again.
        if (XState.isAppBackground()) { // 切到后台自动停止心跳包
            TBSdkLog.i(TAG, "app is background");
            stopHeartBeat();
            return;
        } else {
            TBSdkLog.i(TAG, "app is foreground");
            if (mConfig.getHeartInterval() > 0) {
                task.repeatInterval = mConfig.getHeartInterval();
            }
        }
        long now = System.currentTimeMillis();

        // Two missed periods count as a timeout; for example with a 90,000 ms interval, a last
        // reply 200,000 ms ago exceeds 180,000 and the stream is reset with SPDY_CANCEL instead of
        // pinged.
        if (now - mLastPingCallBackTime > task.repeatInterval * 2) {
            TBSdkLog.i(TAG, "心跳callback很久没回来");
            // 两次没收到，认为超时
            stopHeartBeat();
            synchronized (mSessionLock) {
                if (mSession != null) {
                    try {
                        mSession.streamReset(mStreamId, SpdyStatusCode.SPDY_CANCEL);
                    } catch (Throwable e) {
                        TBSdkLog.e(TAG, "mSession.streamReset() error", e);
                    }
                }
            }
            return;
        }
        synchronized (mSessionLock) {
            if (mSession != null) {
                TBSdkLog.i(TAG, "[heartBeat] task.repeatInterval:" + task.repeatInterval + " " + mSession);
                try {
                    mSession.submitPing();
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "submitPing() error", e);
                }
            }
        }

    }

    /**
     * 创建心跳任务，已有未取消的任务时直接复用
     * 
     */
    synchronized private Task createHeartBeatTask() {
        // Reuses a task that is not cancelled, so no second repeating task is queued for the same
        // result.
        if (task != null && !task.isCancel) {
            return task;
        } else {
            return new Task(new Runnable() {

                @Override
                public void run() {
                    checkOnce();
                }
            }, true, HEARTBEAT_TIME_INTERVAL);
        }
    }
}
