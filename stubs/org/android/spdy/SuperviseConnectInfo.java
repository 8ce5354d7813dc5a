/* Stand-in for the native SPDY client library: statistics of a session. */
package org.android.spdy;

public class SuperviseConnectInfo {
    public int connectTime;
    public int reused_counter;
    public int keepalive_period_second;
}
