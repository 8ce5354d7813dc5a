/*
 * Future and stream callback for one SPDY request. A one-count latch and the volatile bDone flag
 * mark completion. Cancellation, stream close and session failure each return early once done,
 * while doFinish always runs and finishes. Both get methods throw here; blocking retrieval is
 * provided by the AResult subclass.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyStatusCode;

public class AsyncResult extends ACallback implements Future<Response> {

    private static final String TAG = "ANet.AsyncResult";
    /**
     * Count of one; countDown after it reaches zero has no effect, so several completion paths can
     * fire safely.
     */
    protected CountDownLatch mCountDownLatch = new CountDownLatch(1);

    protected volatile boolean bCanceled = false;

    protected volatile boolean bDone = false;

    public AsyncResult(RequestConfig config, Repeater forward, Statistics statistcs) {
        super();
        mConfig = config;
        mStatistcs = statistcs;
        mForward = forward;
    }

    @Override
    public boolean isCancelled() {
        return bCanceled;
    }

    @Override
    public boolean isDone() {
        return bDone;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        TBSdkLog.d(TAG, "[cancel]");
        // A finished result cannot be cancelled and returns false.
        if (!bDone) {
            // session 资源回收
            super.doCancel();
            // 取消流处理
            if (mStreamId == 0) {
                TBSdkLog.d(TAG, "还没有返回streamId,取消不了");
            } else {
                try {
                    // mSession is read only while holding mSessionLock.
                    synchronized (mSessionLock) {
                        if (mSession != null) {
                            mSession.streamReset(mStreamId, SpdyStatusCode.SPDY_CANCEL);
                        }
                    }
                } catch (Throwable e) {
                    String eMsg = "[sydy]: mSession.streamReset() exception while do cancel.";
                    TBSdkLog.e(TAG, eMsg, e);
                    final Map<String, String> args = StatisticsUtil.getStackMap(eMsg, e);
                    UTAdapterUtil.commit("Page_Net_Exception", StatisticsUtil.EVENT_ID_EXCEPTION_COMMON, StatisticsUtil.TYPE_SPDY_SESSION_RESET_STREAM, "", mConfig.getHost(), args);
                }
            }
        } else {
            // A finished result cannot be cancelled.
            return false;
        }
        bDone = true;
        bCanceled = true;
        mCountDownLatch.countDown();
        return true;
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public void doFinish() {
        super.doFinish();
        if (TBSdkLog.isPrintLog()) {
            // Time since startReqTime, which sendSocket sets before submitting.
            long time = System.currentTimeMillis() - startReqTime;
            TBSdkLog.d(TAG, "doFinish-time=" + time);
        }

        bDone = true;
        mCountDownLatch.countDown();
    }

    @Override
    public void retry() {
        TBSdkLog.i(TAG, "retry");
        // Once done, retry does nothing.
        if (bDone) {
            return;
        }
        super.retry();
        // Resubmits with this same object as the callback; the retry counter is raised afterwards,
        // e.g. from 0 to 1.
        AEngine.sendSocket(mConfig, this);
        mConfig.setCurrentRetryTimes(mConfig.getCurrentRetryTimes() + 1);
    }

    /**
     * The data hooks are empty here; AResult overrides them to collect the body.
     */
    @Override
    public void onDataReceiveSize(int index, int length, int total, byte[] out) {
    }

    @Override
    public void onDataFinished() {
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {
    }

    @Override
    public void onSessionFailed(int errorCode) {
        if (bDone) {
            return;
        }
        bDone = true;
        mCountDownLatch.countDown();
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode statusCode) {
        if (bDone) {
            return;
        }
        bDone = true;
        mCountDownLatch.countDown();
    }
}
