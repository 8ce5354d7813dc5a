/* Stand-in for the native SPDY client library: the agent that keeps one session per host:port. */
package org.android.spdy;

import java.util.HashMap;
import java.util.Map;

public class SpdyAgent {
    private SpdySessionKind sessionKind;
    private final Map<String, SpdySession> sessions = new HashMap<String, SpdySession>();

    public static SpdyAgent getInstance(SpdyVersion version, SpdySessionKind kind) {
        SpdyAgent agent = new SpdyAgent();
        agent.sessionKind = kind;
        return agent;
    }

    public void setSessionKind(SpdySessionKind kind) {
        this.sessionKind = kind;
    }

    public SpdySession getSession(SpdyRequest request) {
        synchronized (sessions) {
            SpdySession session = sessions.get(SpdySession.keyOf(request.url));
            return session == null || session.isClosed() ? null : session;
        }
    }

    public SpdySession submitRequest(SpdyRequest request, SpdyDataProvider provider, Object sessionUserData,
            Object streamUserData, Spdycb streamCb, SessionCb sessionCb, SslCertcb sslCertcb) {
        if (request == null || request.url == null) {
            throw new IllegalArgumentException("request has no URL");
        }
        String key = SpdySession.keyOf(request.url);
        SpdySession session;
        synchronized (sessions) {
            session = sessions.get(key);
            if (session == null || session.isClosed()) {
                session = new SpdySession(this, request.url, sessionUserData, sessionCb, sslCertcb);
                sessions.put(key, session);
            }
        }
        session.submitRequest(request, provider, streamUserData, streamCb);
        return session;
    }

    void removeSession(SpdySession session) {
        synchronized (sessions) {
            if (sessions.get(session.key) == session) {
                sessions.remove(session.key);
            }
        }
    }
}
