/* Stand-in for the native SPDY client library: stream callbacks. */
package org.android.spdy;

import java.util.List;
import java.util.Map;

public interface Spdycb {
    void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo connectInfo);

    void spdyRequestRecvCallback(SpdySession session, long stream_id, Object userData);

    void spdyPingRecvCallback(SpdySession session, long unique_id, Object userData);

    void spdySessionFailedError(SpdySession session, int error, Object userData);

    void spdyDataSendCallback(SpdySession session, boolean error, long id, int length, Object userData);

    void spdyOnStreamResponse(SpdySession session, long id, Map<String, List<String>> headerFields, Object userData);

    void spdyDataChunkRecvCB(SpdySession session, boolean isFin, long id, byte[] data, int len, Object obj);

    void spdyDataRecvCallback(SpdySession session, boolean isFin, long id, int len, Object obj);

    void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode statusCode, Object userData, SuperviseData superviseData);
}
