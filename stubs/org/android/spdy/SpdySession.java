/* Stand-in for the native SPDY client library: a session whose streams run as HTTP/1.1 exchanges. */
package org.android.spdy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams are not multiplexed here: each stream opens its own HttpURLConnection on a daemon
 * thread, whereas SPDY carries all of a session's streams as frames over one TCP connection.
 * Because of this, spdySessionConnectCB fires only once, for whichever stream's connect() finishes
 * first, and the connectTime it reports is that stream's connect time.
 */
public class SpdySession {
    final String key;
    private final SpdyAgent agent;
    private final String host;
    private final int port;
    private final Object sessionUserData;
    private final SessionCb sessionCb;
    private final SslCertcb sslCertcb;
    private final long createTime = System.currentTimeMillis();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicLong pingId = new AtomicLong();
    private final List<SpdyStreamContext> streams = new ArrayList<SpdyStreamContext>();
    private volatile SslPublickey publicKey;
    private volatile int connectTime;
    private int nextStreamId = 1;
    private int streamCount;

    SpdySession(SpdyAgent agent, URL url, Object sessionUserData, SessionCb sessionCb, SslCertcb sslCertcb) {
        this.agent = agent;
        this.key = keyOf(url);
        this.host = url.getHost();
        this.port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        this.sessionUserData = sessionUserData;
        this.sessionCb = sessionCb;
        this.sslCertcb = sslCertcb;
    }

    static String keyOf(URL url) {
        return url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    }

    boolean isClosed() {
        return closed.get();
    }

    public int submitRequest(final SpdyRequest request, SpdyDataProvider provider, Object streamUserData, Spdycb streamCb) {
        final SpdyStreamContext ctx = new SpdyStreamContext();
        ctx.callBack = streamCb;
        ctx.streamUserData = streamUserData;
        final byte[] body = provider == null ? null : provider.data;
        synchronized (streams) {
            ctx.streamId = nextStreamId;
            nextStreamId += 2;
            streamCount++;
            streams.add(ctx);
        }
        Thread worker = new Thread(new Runnable() {
            public void run() {
                runStream(ctx, request, body);
            }
        }, "spdy-stream-" + ctx.streamId);
        worker.setDaemon(true);
        worker.start();
        return ctx.streamId;
    }

    /**
     * SPDY ends a single stream with a RST_STREAM frame and leaves the session's connection open.
     * This stub instead disconnects that stream's own HttpURLConnection, and then reports the
     * close with the given code.
     */
    public int streamReset(long streamId, SpdyStatusCode code) {
        SpdyStreamContext found = null;
        synchronized (streams) {
            for (SpdyStreamContext ctx : streams) {
                if (ctx.streamId == streamId) {
                    found = ctx;
                }
            }
        }
        if (found != null && found.closed.compareAndSet(false, true)) {
            // disconnect() waits while the worker is blocked in a read, so it runs on its own thread
            final HttpURLConnection conn = found.conn;
            if (conn != null) {
                Thread closer = new Thread(new Runnable() {
                    public void run() {
                        try {
                            conn.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                }, "spdy-reset");
                closer.setDaemon(true);
                closer.start();
            }
            reportClose(found, code);
        }
        return 0;
    }

    /**
     * SPDY sends a PING frame over the session's existing connection. This stub only opens a new
     * TCP socket to host:port, with a 5000 ms timeout, and closes it again. Success calls
     * spdyPingRecvCallback with a counter that starts at 1; failure calls spdySessionFailedError.
     */
    public int submitPing() {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                Socket socket = new Socket();
                boolean ok;
                try {
                    socket.connect(new InetSocketAddress(host, port), 5000);
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                if (sessionCb == null) {
                    return;
                }
                if (ok) {
                    sessionCb.spdyPingRecvCallback(SpdySession.this, pingId.incrementAndGet(), sessionUserData);
                } else {
                    sessionCb.spdySessionFailedError(SpdySession.this, -2001, sessionUserData);
                }
            }
        }, "spdy-ping");
        worker.setDaemon(true);
        worker.start();
        return 0;
    }

    public int close() {
        if (!closed.compareAndSet(false, true)) {
            return 0;
        }
        agent.removeSession(this);
        SuperviseConnectInfo info = new SuperviseConnectInfo();
        info.connectTime = connectTime;
        synchronized (streams) {
            info.reused_counter = streamCount;
        }
        info.keepalive_period_second = (int) ((System.currentTimeMillis() - createTime) / 1000);
        if (sessionCb != null) {
            sessionCb.spdySessionCloseCallback(this, sessionUserData, info);
        }
        return 0;
    }

    public SpdyStreamContext[] getAllStreamCb() {
        synchronized (streams) {
            return streams.toArray(new SpdyStreamContext[0]);
        }
    }

    private void runStream(SpdyStreamContext ctx, SpdyRequest request, byte[] body) {
        SuperviseData sd = ctx.superviseData;
        Spdycb cb = ctx.callBack;
        long id = ctx.streamId;
        sd.requestStart = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            if (sslCertcb != null && publicKey == null) {
                SslPublickey key = sslCertcb.getPublicKey(this);
                if (key == null) {
                    failSession(-2030);
                    return;
                }
                publicKey = key;
            }
            try {
                conn = (HttpURLConnection) request.url.openConnection();
                ctx.conn = conn;
                conn.setRequestMethod(request.method);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(0);
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    String name = h.getKey();
                    if (name == null || h.getValue() == null) {
                        continue;
                    }
                    if (name.equals(":host")) {
                        conn.setRequestProperty("Host", h.getValue());
                    } else if (!name.startsWith(":")) {
                        conn.setRequestProperty(name, h.getValue());
                    }
                }
                if ("POST".equals(request.method) && body != null) {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(body.length);
                }
                long start = System.currentTimeMillis();
                conn.connect();
                if (connected.compareAndSet(false, true)) {
                    connectTime = (int) (System.currentTimeMillis() - start);
                    SuperviseConnectInfo info = new SuperviseConnectInfo();
                    info.connectTime = connectTime;
                    if (sessionCb != null) {
                        sessionCb.spdySessionConnectCB(this, info);
                    }
                }
            } catch (IOException e) {
                if (!ctx.closed.get()) {
                    failSession(-2001);
                }
                return;
            }
            if (ctx.closed.get()) {
                return;
            }
            sd.sendStart = System.currentTimeMillis();
            int length = 0;
            if (conn.getDoOutput()) {
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                length = body.length;
            }
            sd.sendEnd = System.currentTimeMillis();
            if (ctx.closed.get()) {
                return;
            }
            cb.spdyDataSendCallback(this, false, id, length, ctx.streamUserData);

            int code = conn.getResponseCode();
            sd.responseStart = System.currentTimeMillis();
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    String name = h.getKey().toLowerCase();
                    List<String> values = headers.get(name);
                    if (values == null) {
                        values = new ArrayList<String>();
                        headers.put(name, values);
                    }
                    values.addAll(h.getValue());
                }
            }
            List<String> status = new ArrayList<String>();
            status.add(String.valueOf(code));
            headers.put(":status", status);
            if (ctx.closed.get()) {
                return;
            }
            cb.spdyOnStreamResponse(this, id, headers, ctx.streamUserData);

            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            int total = 0;
            boolean gzip = "gzip".equalsIgnoreCase(conn.getContentEncoding());
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (n > 0) {
                        total += n;
                        sd.recvBodySize = total;
                        if (ctx.closed.get()) {
                            return;
                        }
                        cb.spdyDataChunkRecvCB(this, false, id, Arrays.copyOf(buf, n), n, ctx.streamUserData);
                    }
                }
                in.close();
            }
            long expected = conn.getContentLengthLong();
            if (expected >= 0 && total < expected && code != 204 && code != 304) {
                throw new IOException("body ended early");
            }
            sd.responseEnd = System.currentTimeMillis();
            if (gzip) {
                sd.compressSize = total;
            }
            if (ctx.closed.get()) {
                return;
            }
            cb.spdyDataRecvCallback(this, true, id, total, ctx.streamUserData);
            closeStream(ctx, SpdyStatusCode.SPDY_OK);
        } catch (Throwable t) {
            closeStream(ctx, SpdyStatusCode.SPDY_INTERNAL_ERROR);
        } finally {
            unregister(ctx);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void closeStream(SpdyStreamContext ctx, SpdyStatusCode code) {
        if (ctx.closed.compareAndSet(false, true)) {
            reportClose(ctx, code);
        }
    }

    private void reportClose(SpdyStreamContext ctx, SpdyStatusCode code) {
        unregister(ctx);
        SuperviseData sd = ctx.superviseData;
        sd.sendWaitTime = span(sd.requestStart, sd.sendStart);
        sd.sendTime = span(sd.sendStart, sd.sendEnd);
        sd.netTime = span(sd.sendEnd, sd.responseStart);
        sd.responseTime = span(sd.responseStart, sd.responseEnd);
        try {
            ctx.callBack.spdyStreamCloseCallback(this, ctx.streamId, code, ctx.streamUserData, sd);
        } catch (Throwable ignored) {
        }
    }

    private static int span(long from, long to) {
        return from > 0 && to >= from ? (int) (to - from) : 0;
    }

    private void unregister(SpdyStreamContext ctx) {
        synchronized (streams) {
            streams.remove(ctx);
        }
    }

    private void failSession(int error) {
        if (sessionCb != null) {
            try {
                sessionCb.spdySessionFailedError(this, error, sessionUserData);
            } catch (Throwable ignored) {
            }
        }
    }
}
