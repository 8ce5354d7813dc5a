/*
 * Collects timestamps for one request's phases through StatisticsMonitor callbacks and, when the
 * request finishes, commits them as one performance event through UTAdapterUtil. onStarted seeds
 * every phase time with the start time, and later callbacks overwrite single times.
 * onSessionStarted, onSessionConnected and onStaticsDataReceived let a SPDY session supply its own
 * start, connect and send figures. onFinish decides success and calls commitReqStatData, which
 * derives durations from the stored times. The timeout, exception and degrade callbacks each
 * commit a separate exception event at once.
 */
package anetwork.channel.statist;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.StringUtil;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SuperviseData;

public class ANetRequestStatisticsImpl implements StatisticsMonitor {
    private final String                TAG                 = "ANet.ANetRequestStatistics";
    private RequestConfig config;
    /**
     * Stays HTTP when the constructor gets a null config; it drives the SPDY branches in
     * commitReqStatData.
     */
    private ConnTypeEnum connType = ConnTypeEnum.HTTP;

    // finish
    protected boolean                   isRequestSuccess    = false;

    // dnsed
    protected long                      mStartTime;
    protected long                      mDnsedTime;

    // connected
    protected long                      mConnectTime;

    // request send
    protected long                      mSendBeginTime;
    protected long                      mSendEndTime;

    // response code
    protected long                      mRountTime;

    // first data
    protected long                      mFirstDataTime;

    // end
    protected long                      mFinishTime;

    // receive data
    protected long                      mTotalSize;

    // srtatics data
    protected long                      mBodySize;
    protected int                       mCompressSize;
    protected int                       mUncompressSize;
    /**
     * Copied from SuperviseData in onStaticsDataReceived; they stay 0 when that callback never
     * runs.
     */
    protected int                       sendWaitTime;
    protected int                       postBodyTime;
    protected int                       netTime;

    /**
     * Set by either connect callback and cleared by onDisConnectioned; onDataFinished passes its
     * current value to ANetPerformanceStatistics.
     */
    protected boolean                   isTcpConnected = false;

    public ANetRequestStatisticsImpl(RequestConfig config) {
        this.config = config;
        if(config != null ) {
            this.connType = config.getConnType();
        }

    }

    @Override
    public void onStarted() {
        // Every phase time starts equal to the start time, so a phase whose callback never fires
        // adds a duration of 0 rather than a difference from 0. mSendBeginTime and mSendEndTime
        // are not seeded and stay 0.
        this.mStartTime = System.currentTimeMillis();
        this.mDnsedTime = mStartTime;
        this.mConnectTime = mStartTime;
        this.mRountTime = mStartTime;
        this.mFirstDataTime = mStartTime;
        this.mFinishTime = mStartTime;
    }

    @Override
    public void onDnsed() {
        this.mDnsedTime = System.currentTimeMillis();

    }

    @Override
    public void onConnected() {
        this.mConnectTime = System.currentTimeMillis();
        this.isTcpConnected = true;

    }

    @Override
    public void onPosted() {
        // A non-zero mSendEndTime tells onStaticsDataReceived to derive the send start backwards
        // from this time.
        this.mSendEndTime = System.currentTimeMillis();
    }

    @Override
    public void onResponseCode(int responseCode, Map<String, List<String>> headers) {
        this.mRountTime = System.currentTimeMillis();
    }

    @Override
    public void onDataFirstReceiveed() {
        this.mFirstDataTime = System.currentTimeMillis();

    }

    @Override
    public void onDataReceiveSize(int index, int size, int total, byte[] out) {
        // DO NOTHING
    }

    @Override
    public void onDataFinished(long totalSize) {
        this.mFinishTime = System.currentTimeMillis();
        this.mTotalSize = totalSize;
        // Counts from first data to now; if onDataFirstReceiveed never ran, it counts from the
        // start time seeded by onStarted.
        long recvDataTime = mFinishTime - mFirstDataTime;

        ANetPerformanceStatistics.recordOneRequestData(this.connType, recvDataTime, totalSize, this.isTcpConnected);
    }

    @Override
    public void onDisConnectioned() {
        this.isTcpConnected = false;
    }

    @Override
    public void onFinish(DefaultFinishEvent event) {
        this.mFinishTime = System.currentTimeMillis();
        // Only an exact HTTP_SC_OK code counts as success; a null event or any other code marks
        // failure.
        if(null != event && NetworkErrorConstant.HTTP_SC_OK == event.getHttpCode()) {
            this.isRequestSuccess = true;
        } else {
            this.isRequestSuccess = false;
        }

        this.commitReqStatData();
    }

    private void commitReqStatData() {

        // Clamped at 0 when mDnsedTime is not later than mStartTime, for example after
        // onSessionStarted moved the start past the seeded DNS time; tcpLinkDate and oneWayTime
        // are not clamped.
        String dnsTime              = String.valueOf(mDnsedTime > mStartTime ? mDnsedTime - mStartTime : 0);
        String tcpLinkDate          = String.valueOf(mConnectTime - mStartTime);
        String oneWayTime_ANet      = String.valueOf(mFinishTime - mStartTime);
        // Read before the try block, so config must be non-null by the time onFinish runs.
        String host                 = config.getHost();
        String isRequestSuccess_str = this.isRequestSuccess ? "1" : "0";
        Map<String, String> args = new HashMap<>();
        try {
            boolean isSpdy = ConnTypeEnum.SPDY.equals(this.connType);
            args.put("isRequestSuccess", isRequestSuccess_str);
            args.put("dnsTime", dnsTime);
            args.put("isDNSTimeout", "0");
            args.put("oneWayTime", oneWayTime_ANet);
            args.put("tcpLinkDate", tcpLinkDate);
            args.put("waitTime", String.valueOf(sendWaitTime));
            args.put("postBodyTime", String.valueOf(postBodyTime));
            // For SPDY, time to first data counts from the send start when that start is not
            // before connect; otherwise, and always for HTTP, it counts from connect. Connect 100,
            // send begin 130 and first data 300 give 170 for SPDY and 200 for HTTP.
            long firstDataTime = isSpdy && this.mSendBeginTime >= this.mConnectTime ? mFirstDataTime - mSendBeginTime : mFirstDataTime - mConnectTime;
            args.put("firstDataTime",String.valueOf(firstDataTime));
            // SPDY reports the session's own netTime; HTTP reuses the connect-to-first-data span.
            args.put("serverRT", String.valueOf(isSpdy ? netTime : (mFirstDataTime - mConnectTime)));
            args.put("totalSize", String.valueOf(mTotalSize));
            long recvDataTime = (mFinishTime - mFirstDataTime);
            args.put("recDataTime", String.valueOf(recvDataTime));
            // Integer division of the byte count by the millisecond span: 50000 bytes over 100 ms
            // reports 500. A zero or negative span reports the whole size instead of dividing.
            args.put("dataSpeed", String.valueOf(recvDataTime > 0 ?  mTotalSize / recvDataTime : mTotalSize));
            args.put("spdy", isSpdy ? "1" : "0");
            // SPDY takes the flag from the config's SSL mode.
            int isSSL = this.config.getSslMode();
            // For non-SPDY connections the SSL flag comes from the scheme of the original URL. A null
            // original URL counts as not HTTPS.
            if (!isSpdy) {
                isSSL = StringUtil.isHttpsUrl(this.config.getOrigUrl() == null ? "" : this.config.getOrigUrl().toString()) ? 1 : 0;
            }
            args.put("isSSL", String.valueOf(isSSL));
            ApiInfo apiInfo = ApiInfo.getApiInfo(this.config);
            args.put("ip_port", apiInfo.ip_port);
            args.put("api", apiInfo.apiName);
            args.put("version", apiInfo.apiVersion);
            UTAdapterUtil.commit(NetworkMonitorUtil.EVENT_ID_NETWORK_PERFORMANCE_INDEX, host, oneWayTime_ANet, isRequestSuccess_str, args);
            if(TBSdkLog.isPrintLog())
                TBSdkLog.d(TAG, UTAdapterUtil.getCommitInfo(NetworkMonitorUtil.EVENT_ID_NETWORK_PERFORMANCE_INDEX, host, oneWayTime_ANet, isRequestSuccess_str, args));
        } catch (Throwable e) {
            if(TBSdkLog.isPrintLog())
                TBSdkLog.e(TAG, UTAdapterUtil.getCommitInfo(NetworkMonitorUtil.EVENT_ID_NETWORK_PERFORMANCE_INDEX, host, oneWayTime_ANet, isRequestSuccess_str, args), e);
        }
    }

    @Override
    public void onSocketTimeout(URL url) {
        // The URL text and the protocol string are joined with no separator, and a null URL adds
        // an empty string; onConnectTimeout builds its value the same way.
        String ip_port = (null == url ? "" : url.toString()) + this.config.getProtocolVersion().getProtocol();
        UTAdapterUtil.commit(NetworkMonitorUtil.EVENT_ID_NETWORK_EXCEPTION_PRIVATE,
                String.valueOf(NetworkMonitorUtil.TYPE_SOCKET_TIMEOUT_EXCEPTION), "SocketTimeout",
                ip_port);
    }

    @Override
    public void onConnectTimeout(URL url) {
        String ip_port = (null == url ? "" : url.toString()) + this.config.getProtocolVersion().getProtocol();
        UTAdapterUtil.commit(NetworkMonitorUtil.EVENT_ID_NETWORK_EXCEPTION_PRIVATE,
                String.valueOf(NetworkMonitorUtil.TYPE_CONNECT_TIMEOUT_EXCEPTION), "ConnectTimeout",
                ip_port);
    }

    @Override
    public void onException(String msg) {
        // Uses the IP URL rather than the original URL, with an empty string when it is null.
        String ip_port = (null == this.config.getIpUrl() ? "" : this.config.getIpUrl().toString()) + this.config.getProtocolVersion().getProtocol();
        UTAdapterUtil.commit(NetworkMonitorUtil.EVENT_ID_NETWORK_EXCEPTION_PRIVATE,
                String.valueOf(NetworkMonitorUtil.TYPE_CONN_EXCEPTION), msg,
                ip_port);
    }

    @Override
    public boolean onDegrade(int errCode) {
        String errMsg = null;
        // Each of the two known SPDY codes gets its own prefix and label with the numeric code
        // appended directly; any other code becomes "FAILED : " followed by the code.
        if(errCode == NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR) {
            errMsg =  "LOCAL_TIMEOUT : " + "NETWORK_20SECOND_TIMEOUT" + errCode;
        } else if(errCode == NetworkErrorConstant.API_SPDY_SERRION_FAILED) {
            errMsg = "SESSION_FAILED : " + "SPDY_CONNECT_TIMEOUT" + errCode;
        } else {
            errMsg =  "FAILED : " + errCode;
        }

        String detailInfo = "url:" + (this.config.getIpUrl() == null ? "" : this.config.getIpUrl().toString())
                + "; old url:" + (this.config.getOrigUrl() == null ? "" : this.config.getOrigUrl().toString());

        if(TBSdkLog.isPrintLog()) {
            TBSdkLog.d(TAG, "onDegrade commit: " + errMsg + "; " + detailInfo);
        }

        UTAdapterUtil.commit(NetworkMonitorUtil.EVENT_ID_NETWORK_EXCEPTION_PRIVATE, errCode, errMsg , detailInfo);
        // Returns false for every code.
        return false;
    }

    @Override
    public void onSessionStarted(long requestStartTime) {
        // Replaces the start time seeded by onStarted, which shifts every duration measured from
        // mStartTime.
        this.mStartTime = requestStartTime;
    }

    @Override
    public void onSessionConnected(long connTime) {
        this.mConnectTime = connTime;
        this.isTcpConnected = true;
    }

    @Override
    public void onStaticsDataReceived(SuperviseData superviseData) {
        if (superviseData != null) {
            if(TBSdkLog.isPrintLog())  {
                String msg = "sendWaitTime=" + superviseData.sendWaitTime
                        + ";sendTime=" + superviseData.sendTime
                        + ";netTime=" + superviseData.netTime
                        + ";responseTime=" + superviseData.responseTime
                        + ";recvBodySize=" + superviseData.recvBodySize
                        + ";mStartTime=" + mStartTime
                        + ";mConnectTime=" + mConnectTime
                        + ";mSendBeginTime=" + mSendBeginTime
                        ;
                TBSdkLog.d(TAG, msg);
            }
            this.sendWaitTime = superviseData.sendWaitTime;
            this.postBodyTime = superviseData.sendTime;
            this.netTime = superviseData.netTime;
            // When onPosted never ran, the send is taken to start at connect and end sendTime
            // later; otherwise the start is worked back from the recorded end, so end 1000 and
            // sendTime 30 give a start of 970.
            if(mSendEndTime == 0) {
                this.mSendBeginTime = mConnectTime;
                this.mSendEndTime = mConnectTime + superviseData.sendTime;
            } else {
                this.mSendBeginTime = mSendEndTime - superviseData.sendTime;
            }
            this.mBodySize = superviseData.recvBodySize;
            this.mCompressSize = superviseData.compressSize;
            this.mUncompressSize = superviseData.uncompressSize;
        } else {
            TBSdkLog.i(TAG, "底层统计数据为空");
        }
    }

    /**
     * Address and API fields parsed from a request URL; every field starts as "" so a parse that
     * stops early still leaves non-null strings.
     */
    static class ApiInfo {
        public String ip_port    = "";
        public String ip       = "";
        public String port = "";
        public String apiName    = "";
        public String apiVersion = "";

        public ApiInfo() {}

        /**
         * Falls back to the original URL when the IP URL is null. All fields stay "" when the URL
         * has no "://" or no "/" after the host.
         */
        public static ApiInfo getApiInfo(RequestConfig requestConfig) {
            ApiInfo apiInfo = new ApiInfo();
            URL url = requestConfig.getIpUrl();
            if (url == null) {
                url = requestConfig.getOrigUrl();
            }
            if (url == null) {
                return apiInfo;
            }
            String urlStr = url.toString();

            // start extract ip:port information
            // find "://"
            int idx_start = urlStr.indexOf("://");
            if (idx_start == -1) {
                return apiInfo;
            }
            idx_start += 3;
            int idx_portEnd = urlStr.indexOf("/", idx_start);
            if (idx_portEnd == -1) {
                return apiInfo;
            }
            apiInfo.ip_port = urlStr.substring(idx_start, idx_portEnd);
            idx_start = idx_portEnd + 1;
            int idx_portStart = apiInfo.ip_port.indexOf(":");
            if (idx_portStart != -1) {
                apiInfo.ip = apiInfo.ip_port.substring(0, idx_portStart);
                apiInfo.port = apiInfo.ip_port.substring(idx_portStart + 1);
            } else {
                apiInfo.ip = apiInfo.ip_port;
                // With no colon the port is reported as 80, whatever the scheme.
                apiInfo.port = "80";
            }

            // start extract apiName/apiVersion
            String ua = requestConfig.getUserAgent();
            // API name and version are parsed only when the user agent contains MTOPSDK.
            if (ua == null || !ua.contains("MTOPSDK")) {
                return apiInfo;
            }

            // Skips the first path segment: in the example the search moves past /gw/, so the name
            // starts at mtop.x.
            idx_start = urlStr.indexOf("/", idx_start);
            if (idx_start == -1) {
                return apiInfo;
            }
            idx_start ++; 
            int idx_nameEnd = urlStr.indexOf("/", idx_start);
            if (idx_nameEnd == -1)  {
                return apiInfo;
            }
            idx_nameEnd++;

            int idx_vEnd = urlStr.indexOf("/", idx_nameEnd);
            // Name and version are set together, and only when a '/' follows the version; for the
            // example URL without its trailing slash both stay empty.
            if (idx_vEnd > idx_nameEnd) {
                apiInfo.apiName = urlStr.substring(idx_start, idx_nameEnd - 1);
                apiInfo.apiVersion = urlStr.substring(idx_nameEnd, idx_vEnd);
            }
            
            return apiInfo;
        }
    }

}
