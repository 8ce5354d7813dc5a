/* Stand-in for the native SPDY client library: kinds of network a session runs on. */
package org.android.spdy;

public enum SpdySessionKind {
    NONE_SESSION, TWO_G_SESSION, THREE_G_SESSION
}
