/* Stand-in for the native SPDY client library: session callbacks. */
package org.android.spdy;

public interface SessionCb {
    void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData);

    void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data);

    void spdySessionFailedError(SpdySession session, int error, Object sessionUserData);

    void spdySessionCloseCallback(SpdySession session, Object userData, SuperviseConnectInfo info);
}
