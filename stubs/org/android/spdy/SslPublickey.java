/* Stand-in for the native SPDY client library: a server public key. */
package org.android.spdy;

public class SslPublickey {
    public byte[] module;
    public byte[] exponent;
    public int seqnum;
    public int error;

    public SslPublickey() {
    }
}
