/* Stand-in for the native SPDY client library: state of one open stream. */
package org.android.spdy;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpdyStreamContext {
    public Spdycb callBack;
    int streamId;
    Object streamUserData;
    volatile HttpURLConnection conn;
    final AtomicBoolean closed = new AtomicBoolean(false);
    final SuperviseData superviseData = new SuperviseData();
}
