/*
 * Tracks one request over a SPDY stream and turns session and stream events into statistics,
 * status updates and data for the mForward repeater and the subclass hooks. start schedules
 * mCheckTask, which calls onTimeOutException unless a response header, a session failure or a
 * stream close cancels it first. Session failures and timeouts may degrade the request through
 * mForward.onDegrade; otherwise the request ends with a DefaultFinishEvent from
 * sendOnFinishCallback. bFinish marks the request done, after which most data and status events
 * are ignored; retry clears it, along with the per-stream fields, so a new stream can be
 * processed.
 */
package anetwork.channel.anet;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.ConnectionHelper;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;

/* 主要处理网络返回状况，数据处理和Session状态 */
public abstract class ACallback implements Spdycb, ISessionCallback {
    private static final String TAG = "ANet.ACallback";

    // 返回码
    protected int statusCode = -1;
    // spdy 统计相关
    public long startReqTime = 0;
    // spdy流，重发是更新
    protected long mStreamId = 0;
    // spdy session
    protected SpdySession mSession;
    public Object mSessionLock = new Object();
    // 请求配置
    protected RequestConfig mConfig;
    // 统计相关
    protected Statistics mStatistcs;

    // 转发器，主要处理外网降级相关
    protected Repeater mForward;
    // 数据总数
    protected int mTotalLenght = -1;
    // 当前分发到第几片数据
    private int mIndex;
    // 是否启用压缩
    private boolean bGzip = false;
    // 压缩数据可分多片到达,收齐后一起解压
    private ByteArrayOutputStream mGzipData = new ByteArrayOutputStream();
    // 完成标示
    private volatile Boolean bFinish = false;
    // 数据到达时间检测
    public Task mCheckTask = new Task(new Runnable() {
        @Override
        public void run() {
            // Runs once the delay set in start (20000 ms) passes without the task being cancelled.
            onTimeOutException();
        }
    });

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdySessionConnectCB(org.android.spdy.SpdySession, org.android.spdy.SuperviseConnectInfo)
     */
    @Override
    public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo connectInfo) {
        TBSdkLog.i(TAG, "[spdySessionConnectCB]");

        long doCallbackTime = System.currentTimeMillis();
        // Connection timing is recorded only when connect info is supplied.
        if (null != connectInfo) {
            mStatistcs.onSessionConnected(connectInfo.connectTime);
            mStatistcs.onConnected();
        }

        //for debug
        if (TBSdkLog.isPrintLog()) {
            long endtime = System.currentTimeMillis();
            StringBuilder stringBuilder = new StringBuilder(100);
            stringBuilder.append("[spdySessionConnectCB]-time=").append((doCallbackTime - startReqTime)).append(";    doCallbackTime=").append((endtime - doCallbackTime)).append(";    ");
            if (null != connectInfo) {
                stringBuilder.append("connect_time=").append(connectInfo.connectTime).append(";");
            }
            stringBuilder.append("session=").append(session);
            TBSdkLog.d(TAG, stringBuilder.toString());
        }
    }

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyRequestRecvCallback(org.android.spdy.SpdySession, long, java.lang.Object)
     */
    @Override
    public void spdyRequestRecvCallback(SpdySession session, long stream_id, Object userData) {
    }

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyPingRecvCallback(org.android.spdy.SpdySession, long, java.lang.Object)
     */
    @Override
    public void spdyPingRecvCallback(SpdySession session, long unique_id, Object userData) {
        TBSdkLog.d(TAG, "[spdyPingRecvCallback]");
    }

    /**
     * Sorts session error codes into three classes for spdySessionFailedError: -2002 gives 0, the
     * listed codes give 2, and every other code, -2030 and -2031 included, gives 1. The caller
     * treats 1 and 2 alike by degrading, so only 0 ends the request directly; for example, -2002
     * finishes with the session-failed status, while -2005 falls to default and degrades.
     */
    private int errorParsing(int error) {
        switch (error) {
            case -2020:
            case -2022:
            case -2012:
            case -2013:
            case -2017:
            case -2018:
            case -2000:
            case -2001:
            case -2003:
            case -2004:
            case -2010:
            case -2011:
            case -2014:
            case -2015:
            case -2016:
            case -2019:
            case -2021:
                return 2;
            case -2002:
                return 0;
            case -2030:
            case -2031:
            default:
                return 1;
        }

    }

    /**
     * Commits a Page_Net_Exception event through UTAdapterUtil with the raw error code and the
     * host, plus ip, port, a 1/0 proxy flag and the network type as extras.
     */
    private void utOnSessionFailed(int error, String host, String ip, String port) {
        Map<String, String> ut_extra = new HashMap<String, String>();
        ut_extra.put("errorMsg", "spdy session failed error.");
        ut_extra.put("ip", ip);
        ut_extra.put("port", port);
        ut_extra.put("isIPProxy", NetworkStatusHelper.IsProxy() ? "1" : "0");
        ut_extra.put("nettype", NetworkStatusHelper.getNetType());
        UTAdapterUtil.commit("Page_Net_Exception", StatisticsUtil.EVENT_ID_EXCEPTION_COMMON, error, "", host, ut_extra);
    }

    /* SPDY获取失败时调用 */
    @Override
    public synchronized void spdySessionFailedError(SpdySession session, int error,
                                                    Object userData) {
        TBSdkLog.d(TAG, "[spdySessionFailedError] ERROR:" + error);
        // The session is dropped and the timeout cancelled before anything else, so the timeout
        // task does not also degrade or finish this request.
        clearSession();
        mCheckTask.cancel();
        // Any finish event sent below carries this status.
        statusCode = NetworkErrorConstant.API_SPDY_SERRION_FAILED;
        utOnSessionFailed(error, mConfig.getHost(), mConfig.getHostIp(), mConfig.getPort());
        // The subclass hook and UT report run even for a finished request. Only the finish or
        // degrade decision is skipped. The hook comes after that decision, so a sync get it
        // releases already sees the HTTP future of a degraded request.
        if (bFinish) {
            onSessionFailed(error);
            return;
        }
        // 断网时直接回调错误,不进行降级
        if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
            sendOnFinishCallback(statusCode);
            onSessionFailed(error);
            return;
        }
        // A parseCode of 1 or 2 degrades the request; if onDegrade returns false, the request
        // finishes with the session-failed status. Either way bFinish is then set, so later stream
        // events are dropped and a successful degrade sends no finish event here.
        int parseCode = errorParsing(error);
        if (parseCode == 1 || parseCode == 2) {
            boolean ret = mForward.onDegrade(error, mConfig.getHost(), mConfig.getHostIp(), mConfig.getIntPort());
            if (!ret) {
                sendOnFinishCallback(statusCode);
            }
            mStatistcs.onDegrade(error);
            bFinish = true;
        } else {
            sendOnFinishCallback(statusCode);
        }
        onSessionFailed(error);
    }

    /* (non-Javadoc)
     * @see anetwork.channel.anet.ISessionCallback#onSessionCallback(anetwork.channel.anet.ASessionCallbackParam)
     */
    @Override
    public void onSessionCallback(ASessionCallbackParam sessionCallbackParam) {
        TBSdkLog.d(TAG, "[onSessionCallback]");
        // A null parameter or any other method id is ignored.
        if (sessionCallbackParam != null) {
            if (sessionCallbackParam.methodId == ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK) {
                spdyPingRecvCallback(sessionCallbackParam.session, sessionCallbackParam.unique_id, sessionCallbackParam.sessionUserData);
            } else if (sessionCallbackParam.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB) {
                spdySessionConnectCB(sessionCallbackParam.session, sessionCallbackParam.data);
            } else if (sessionCallbackParam.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR) {
                spdySessionFailedError(sessionCallbackParam.session, sessionCallbackParam.error, sessionCallbackParam.sessionUserData);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyDataSendCallback(org.android.spdy.SpdySession, boolean, long, int, java.lang.Object)
     */
    @Override
    public void spdyDataSendCallback(SpdySession session, boolean error, long id, int length,
                                     Object userData) {
        // Send progress is counted only while the request is unfinished.
        if (bFinish)
            return;
        mStatistcs.onPosted();
    }

    @Override
    public void spdyOnStreamResponse(SpdySession session, long id,
                                     Map<String, List<String>> headerFields, Object userData) {

        TBSdkLog.i(TAG, "spdyOnStreamResponse=0");

        // Cancelled before the bFinish check so the timeout stops even when a response arrives
        // after the request ended.
        mCheckTask.cancel();

        if (bFinish)
            return;

        // The status code, body length and gzip flag all come from the headers; the stream id is
        // updated so that a retried request records its new stream.
        statusCode = ResponseHelper.parseStatusCode(headerFields);
        mTotalLenght = ResponseHelper.parseBodyLength(headerFields);
        bGzip = ResponseHelper.parseContentEncoding(headerFields);
        mStreamId = id;

        // Cookies are stored against the original URL, converted to a string.
        ConnectionHelper.storeCookies(mConfig.getOrigUrl() + "", headerFields);

        // 把返回码告诉外面
        mStatistcs.onResponseCode(statusCode, headerFields);
        // The forwarder learns the code after statistics and before the subclass hook.
        mForward.onResponseCode(statusCode, headerFields);
        onResponseCode(statusCode, headerFields);
    }


    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyDataChunkRecvCB(org.android.spdy.SpdySession, boolean, long, byte[], int, java.lang.Object)
     */
    @Override
    public void spdyDataChunkRecvCB(SpdySession session, boolean isFin, long id,
                                    byte[] data, int len, Object obj) {
        if (bFinish) {
            TBSdkLog.i(TAG, "[spdyDataChunkRecvCB] - cancel: streamId=" + id + ";session=" + session);
            return;
        }
        // mIndex is 0 only before the first forwarded chunk since creation or reset, and a gzip
        // body has gathered nothing before its first chunk, so first-data timing is recorded once
        // per stream.
        if (mIndex == 0 && mGzipData.size() == 0) {
            mStatistcs.onDataFirstReceiveed();
        }
        byte[] out = data;
        int length = len;
        // A gzip body may span several chunks: they are gathered and unzipped together, and
        // nothing is forwarded until the gathered bytes unzip whole.
        if (bGzip == true) {
            mGzipData.write(data, 0, len);
            out = ResponseHelper.unGZip(mGzipData.toByteArray());
            // A null result keeps the gathered bytes, so the next chunk is appended and the whole
            // body is unzipped again.
            if (out == null)
                return;
            // Cleared only after a full unzip, so the next chunk starts a new gzip body.
            mGzipData.reset();
            length = out.length;
        }
        // Chunk indexes start at 1: plain chunks of 100, 200 and 50 bytes reach both receivers as
        // (1,100), (2,200) and (3,50), each with the same total; for gzip, the size is the
        // unzipped length.
        ++mIndex;
        mForward.onDataReceiveSize(mIndex, length, mTotalLenght, out);
        onDataReceiveSize(mIndex, length, mTotalLenght, out);
    }

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyDataRecvCallback(org.android.spdy.SpdySession, boolean, long, int, java.lang.Object)
     */
    @Override
    public void spdyDataRecvCallback(SpdySession session, boolean isFin, long id, int len,
                                     Object obj) {
        if (bFinish) {
            return;
        }
        TBSdkLog.i(TAG, "[spdyDataRecvCallback] fin:" + isFin);
        // Only the fin flag triggers the data-finished statistics and the subclass hook; the
        // finish event itself comes from spdyStreamCloseCallback.
        if (isFin) {
            mStatistcs.onDataFinished(mTotalLenght);
            onDataFinished();
        }
    }

    /* (non-Javadoc)
     * @see org.android.spdy.Spdycb#spdyStreamCloseCallback(org.android.spdy.SpdySession, long, org.android.spdy.SpdyStatusCode, java.lang.Object, org.android.spdy.SuperviseData)
     */
    @Override
    public synchronized void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode statusCode, Object userData, SuperviseData superviseData) {
        TBSdkLog.d(TAG, "[spdyStreamCloseCallback] - cancel: streamId=" + streamId + ";session=" + session + " bFinish:" + bFinish);
        // Supervise data is recorded and the timer cancelled even for a finished request.
        mStatistcs.onStaticsDataReceived(superviseData);
        mCheckTask.cancel();
        if (bFinish) {
            return;
        }
        // SPDY_OK keeps the HTTP status from the headers, SPDY_CANCEL becomes the cancel code, and
        // any other close status becomes the stream-close error; a null status leaves statusCode
        // unchanged.
        if (statusCode != null) {
            switch (statusCode) {
                case SPDY_OK:
                    break;
                case SPDY_CANCEL:
                    this.statusCode = NetworkErrorConstant.API_CONN_CANCEL;
                    break;
                default:
                    this.statusCode = NetworkErrorConstant.API_SPDY_STREAM_CLOASE_ERROR;
                    break;
            }
        } else {
            TBSdkLog.i(TAG, "code:" + statusCode);
        }
        // The subclass hook sees the raw close status, which may be null, before the finish event
        // goes out.
        onStreamCloseCallback(statusCode);
        sendOnFinishCallback(this.statusCode);
    }

    public void setSession(SpdySession s) {
        this.mSession = s;
    }

    public SpdySession getSession() {
        return mSession;
    }

    /**
     * Clears per-stream state only; statusCode, statistics and mCheckTask are left as they are,
     * and no timer is restarted.
     */
    public void retry() {
        reset();
    }

    /**
     * Sends the current statusCode, and does nothing if the request has already finished.
     */
    public void doFinish() {
        TBSdkLog.d(TAG, "[doFinish]");
        sendOnFinishCallback(this.statusCode);
    }

    /**
     * Ends the request with the cancel code unless it has already finished.
     */
    protected void doCancel() {
        sendOnFinishCallback(NetworkErrorConstant.API_CONN_CANCEL);
    }

    public void start() {
        mStatistcs.onStarted();
        // Unless response headers, a session failure or a stream close cancel it within 20000 ms,
        // mCheckTask runs onTimeOutException.
        DelayTaskMgr.sendTaskDelayed(mCheckTask, 20000L);
    }

    private void sendOnFinishCallback(int code) {
        TBSdkLog.d(TAG, "[sendOnFinishCallback]");
        // The event is built and passed to statistics and then to the forwarder only while bFinish
        // is false; bFinish is set afterward in every case, so later calls send nothing.
        synchronized (bFinish) {
            if (bFinish == false) {
                DefaultFinishEvent dfe = new DefaultFinishEvent(code, mStatistcs.getStatisticData());
                mStatistcs.onFinish(dfe);
                mForward.onFinish(dfe);
            }
            bFinish = true;
        }
    }

    private void reset() {
        mStreamId = 0;
        // Total length resets to 0, not the initial -1, and gathered gzip bytes are dropped so a
        // new stream does not append to an old body.
        mTotalLenght = 0;
        mIndex = 0;
        bFinish = false;
        bGzip = false;
        mGzipData.reset();
    }

    // 数据到达超时处理
    private void onTimeOutException() {
        TBSdkLog.d(TAG, "[onTimeOutException]");
        // After a finish or a successful degrade on session failure, bFinish is set and the
        // timeout only logs.
        if (bFinish == false) {
            // 断网
            if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
                // An offline request times out with the timeout code and no degrade attempt.
                statusCode = NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR;
                doFinish();
            } else {
                boolean degrage = mForward.onDegrade(NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR, mConfig.getHost(), mConfig.getHostIp(), mConfig.getIntPort());
                // 如果降级失败,直接回调错误给外面; a degraded request is reported by the HTTP fallback alone
                if (degrage == false) {
                    statusCode = NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR;
                } else {
                    // Setting bFinish first makes the doFinish below send nothing; after a failed
                    // degrade, doFinish sends the timeout code.
                    bFinish = true;
                }
                doFinish();
                // The degrade is counted whether or not onDegrade succeeded.
                mStatistcs.onDegrade(NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR);
            }
        } else {
            TBSdkLog.i(TAG, "请求已经完成");
        }
    }

    /**
     * index counts forwarded chunks from 1, size is the byte count of out (unzipped for gzip), and
     * total is the header-derived length, which is -1 before any header and 0 after a reset.
     */
    public abstract void onDataReceiveSize(int index, int size,
                                           int total, byte[] out);

    /**
     * Called for a data callback with the fin flag on an unfinished request.
     */
    public abstract void onDataFinished();

    public abstract void onResponseCode(int code, Map<String, List<String>> headers);

    /**
     * Called on every session failure, after the finish or degrade decision, even when the request
     * had already finished.
     */
    public abstract void onSessionFailed(int error);

    /**
     * Receives the raw close status, which may be null, only for an unfinished request.
     */
    public abstract void onStreamCloseCallback(SpdyStatusCode code);

    private void clearSession() {
        synchronized (mSessionLock) {
            this.mSession = null;
        }
    }
}
