/* Stand-in for the native SPDY client library: the request body. */
package org.android.spdy;

public class SpdyDataProvider {
    final byte[] data;

    public SpdyDataProvider(byte[] data) {
        this.data = data;
    }
}
