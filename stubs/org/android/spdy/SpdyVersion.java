/* Stand-in for the native SPDY client library: protocol versions. */
package org.android.spdy;

public enum SpdyVersion {
    SPDY2, SPDY3
}
