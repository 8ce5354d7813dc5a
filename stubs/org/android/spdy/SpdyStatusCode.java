/* Stand-in for the native SPDY client library: how a stream ended. */
package org.android.spdy;

public enum SpdyStatusCode {
    SPDY_OK, SPDY_CANCEL, SPDY_INTERNAL_ERROR
}
