/*
 * Carrier for one session event, filled by ASessionCallbackDispatcher; only the fields matching
 * methodId are set.
 */
package anetwork.channel.anet;

import org.android.spdy.SpdySession;
import org.android.spdy.SuperviseConnectInfo;

/**
 * Session事件回调的参数，传递给每个StreamCb
 */

public class ASessionCallbackParam {

    /* callback参数 */
    SpdySession session;
    long unique_id;
    Object sessionUserData;
    SuperviseConnectInfo data;
    int error;

    /**
     * 目前回调存在三个事件
     */
    public enum MethodID {
        SPDYPINGRECVCALLBACK,
        SPDYSESSIONCONNECTCB,
        SPDYSESSIONFAILEDERROR
    }

    MethodID methodId;

}
