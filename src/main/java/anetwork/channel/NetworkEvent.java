/*
 * Declares the two callback event shapes: a progress event carrying one numbered slice of received
 * data with its size and the total, and a finish event carrying the code and statistics.
 */
package anetwork.channel;

import anetwork.channel.statist.StatisticData;

/**
 * 通道回调事件.
 *
 */
public interface NetworkEvent {

    /**
     * 数据接收进度事件.
     */
    public interface ProgressEvent extends NetworkEvent {
        /** 第几片数据，从1开始 */
        int getIndex();

        /** 本片数据大小 */
        int getSize();

        /** 数据总大小 */
        int getTotal();

        String getDesc();

        /** 本片数据 */
        byte[] getBytedata();
    }

    /**
     * 请求结束事件.
     */
    public interface FinishEvent extends NetworkEvent {
        /** 返回码 */
        int getHttpCode();

        StatisticData getStatisticData();
    }
}
