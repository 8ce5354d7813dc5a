/*
 * A single abstract method, so a lambda or anonymous class can serve as the report target.
 */
package anetwork.channel.statist;

/**
 * 请求结束时接收统计数据 {@link Statistics#setReport(IReportStatics)}
 */
public interface IReportStatics {

    void onReport(StatisticData statData);
}
