/*
 * Keeps running call, success, failure, timing and average-size figures for HTTP and SPDY requests
 * in two static NetworkQuality records. startMonitor hands the anonymous report listener to
 * Statistics.setReport and stopMonitor passes null instead. Each onReport call picks a record by
 * the data's connection type and updates it.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.ConnTypeEnum;

import mtopsdk.common.util.TBSdkLog;

public class Monitor {

    private static final String TAG = "Anet.Monitor";

    private static NetworkQuality mHttpNetwork = new NetworkQuality(ConnTypeEnum.HTTP);

    private static NetworkQuality mSpdyNetwork = new NetworkQuality(ConnTypeEnum.SPDY);

    public static void startMonitor() {
        mMonitorStartTime = System.currentTimeMillis();
        Statistics.setReport(report);
    }

    public static void stopMonitor() {
        mMonitorEndTime = System.currentTimeMillis();
        Statistics.setReport(null);
    }

    static class NetworkQuality {
        ConnTypeEnum connType;

        public long mCallTime;// 总调用次数

        public long mSuccessTime;// 成功次数
        public long mFailedTime;// 失败次数
        /**
         * Starts at Long.MAX_VALUE so that the first successful call always replaces it.
         */
        public long mShortestTime = Long.MAX_VALUE;// 最短时间
        public long mLongestTime = 0;// 最长时间

        public long mAverageSpeed;// 平均速度

        public NetworkQuality(ConnTypeEnum connType) {
            this.connType = connType;
        }

        /**
         * Only successful calls affect the timing and the average; a failure only increments the
         * failure count.
         */
        public void update(StatisticData statData) {
            mCallTime += 1;
            if (statData.isRequestSuccess) {
                mSuccessTime += 1;

                long costTime = statData.oneWayTime_AEngine;
                if (mShortestTime > costTime) {
                    mShortestTime = costTime;
                }
                if (mLongestTime < costTime) {
                    mLongestTime = costTime;
                }
                // 平均速度
                mAverageSpeed = ((mSuccessTime - 1) * mAverageSpeed + statData.totalSize) / mSuccessTime;

            } else {
                mFailedTime += 1;
            }

            TBSdkLog.d(TAG, this + "");
        }

        @Override
        public String toString() {
            return "协议 :" + connType + "  调用数  :" + mCallTime + "  成功数  :" + mSuccessTime
                    + "  失败数  :" + mFailedTime + "  最短时间=" + mShortestTime + "  最长时间  :"
                    + mLongestTime + "  平均速度:" + mAverageSpeed;
        }

    }

    /**
     * Anything that is not HTTP, including null, is mapped to the SPDY record.
     */
    private static NetworkQuality getNetworkQuality(ConnTypeEnum connType) {
        if (ConnTypeEnum.HTTP == connType) {
            return mHttpNetwork;
        }
        return mSpdyNetwork;
    }

    private static long mMonitorStartTime;

    private static long mMonitorEndTime;

    private static IReportStatics report = new IReportStatics() {

        @Override
        public void onReport(StatisticData statData) {
            NetworkQuality networkQuality = Monitor.getNetworkQuality(statData.connType);
            networkQuality.update(statData);
        }
    };

}
