/*
 * A plain serializable record of one request's measurements. It has public mutable fields and no
 * logic, so the code that fills it and the code that reads it share it directly.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.ConnTypeEnum;

import java.io.Serializable;

/**
 * 一次请求的统计数据，由{@link Statistics}填写，随结果返回给调用方.
 */
public class StatisticData implements Serializable {

    /**
     * A fixed serial version keeps serialized copies readable while fields are only added, not
     * changed in type.
     */
    private static final long serialVersionUID = 1L;

    public String host;
    public ConnTypeEnum connType;
    public boolean isSpdy;
    public boolean isSSL;
    public boolean isRequestSuccess;
    public boolean isDNSTimeout;
    public String ip_port;

    public int dnsTime;
    public long tcpConnTime;
    public long postBodyTime;
    public long netTime;
    public long serverRT;
    public long firstDataTime;
    public long totalSize;
    public long receiveDataTime;
    public long dataSpeed;
    public long oneWayTime_ANet;
    public long oneWayTime_AEngine;
    public long oneWayTime_Jni;
    public long spdyWaitTime;
    public long responseBodySize;
}
