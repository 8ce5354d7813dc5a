/* Stand-in for the native SPDY client library: statistics of one stream. */
package org.android.spdy;

public class SuperviseData {
    public long requestStart;
    public long sendStart;
    public long sendEnd;
    public long responseStart;
    public long responseEnd;
    public int sendWaitTime;
    public int sendTime;
    public int netTime;
    public int responseTime;
    public int recvBodySize;
    public int compressSize;
    public int uncompressSize;
}
