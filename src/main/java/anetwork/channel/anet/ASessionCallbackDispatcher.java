/*
 * Session-level SPDY callback that fans session events out to every stream on that session. Ping
 * receipt, connection and failure are each packed into an ASessionCallbackParam tagged with a
 * MethodID. The param goes to every stream callback that implements ISessionCallback, and a
 * failure also closes the session first. Session close is not forwarded; it is reported as a
 * link-reuse statistic.
 */
package anetwork.channel.anet;

import anetwork.channel.statist.StatisticsUtil;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SessionCb;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStreamContext;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;

public class ASessionCallbackDispatcher implements SessionCb {

    private static final String TAG = "ASessionCallbackDispatcher";

    @Override
    public void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData) {
        TBSdkLog.i(TAG, "[spdyPingRecvCallback]");
        // Only the fields for this event are set; the rest keep their defaults.
        ASessionCallbackParam param = new ASessionCallbackParam();
        param.session = session;
        param.unique_id = unique_id;
        param.sessionUserData = sessionUserData;
        param.methodId = ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK;
        dispatcherCallBack(session, param);
    }

    @Override
    public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data) {
        TBSdkLog.i(TAG, "[spdySessionConnectCB]");
        ASessionCallbackParam param = new ASessionCallbackParam();
        param.session = session;
        param.data = data;
        param.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB;
        dispatcherCallBack(session, param);
    }

    @Override
    public void spdySessionFailedError(SpdySession session, int error, Object sessionUserData) {
        TBSdkLog.i(TAG, "[spdySessionFailedError]");
        ASessionCallbackParam param = new ASessionCallbackParam();
        // For failures only the error code is set; sessionUserData is not copied.
        param.session = session;
        param.error = error;
        param.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR;
        dispatcherCallBack(session, param);

    }


    private void dispatcherCallBack(SpdySession session, ASessionCallbackParam param) {

        // 将事件传递到每个StreamCb
        if (session != null && param != null) {
            SpdyStreamContext[] cbs = session.getAllStreamCb();
            // getAllStreamCb may return null, which counts as zero callbacks.
            int cbSize = ((cbs == null) ? 0 : cbs.length);
            TBSdkLog.i(TAG, "[dispatcherCallBack] cb_size=" + cbSize);

            // session失败时先关闭session
            if (ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR == param.methodId) {
                try {
                    session.close();
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "session colse() error", e);
                }
            }
            if (cbs != null) {
                for (int i = 0; i < cbs.length; i++) {
                    Spdycb cb = cbs[i].callBack;
                    // Callbacks that do not implement ISessionCallback, or are null, are skipped.
                    if (cb != null && cb instanceof ISessionCallback) {
                        ISessionCallback sCb = (ISessionCallback) cb;
                        sCb.onSessionCallback(param);
                    }
                }
            } else {
                TBSdkLog.i(TAG, "cbs:" + cbs);
            }
        } else {
            TBSdkLog.e(TAG, "[dispatcherCallBack] session is null.");
        }
    }

    @Override
    public void spdySessionCloseCallback(SpdySession session, Object userData, SuperviseConnectInfo info) {
        // Without connect info nothing is reported.
        if (info == null) {
            return;
        }
        String arg1 = "";
        String arg2 = "1";
        String arg3 = "";
        Map<String, String> args = new HashMap<String, String>();
        // Reports how often the link was reused and its keep-alive period in seconds, flagged as
        // SPDY.
        args.put("requestCount", String.valueOf(info.reused_counter));
        args.put("keepAlive", String.valueOf(info.keepalive_period_second));
        args.put("spdy", "1");
        UTAdapterUtil.commit("Page_Net_LinkReuse", StatisticsUtil.EVENT_ID_LINK_REUSE, arg1, arg2, arg3, args);

    }

}
