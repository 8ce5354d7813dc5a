/* Stand-in for the native SPDY client library: SSL performance data (unused). */
package org.android.spdy;

public class SslPermData {
}
