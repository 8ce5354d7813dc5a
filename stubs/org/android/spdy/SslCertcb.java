/* Stand-in for the native SPDY client library: SSL certificate callbacks. */
package org.android.spdy;

public interface SslCertcb {
    int putCertificate(SpdySession session, byte[] cert, int seqnum);

    SslPublickey getPublicKey(SpdySession session);

    void getPerformance(SpdySession session, SslPermData perm);
}
