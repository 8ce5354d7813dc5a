package anetwork.channel;

import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

/**
 * 网络请求的返回结果 {@link Network#syncSend(Request, Object)}.
 *
 */
public interface Response {

    /**
     * 返回码，负数为通道错误 {@link NetworkErrorConstant}.
     */
    public int getStatusCode();

    /**
     * 返回内容.
     */
    public byte[] getBytedata();

    /**
     * 返回的Http头部信息.
     */
    public Map<String, List<String>> getConnHeadFields();

    /**
     * 请求统计数据.
     */
    public StatisticData getStatisticData();
}
