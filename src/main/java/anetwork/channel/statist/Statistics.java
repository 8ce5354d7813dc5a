/*
 * Records the timestamps of one network request's phases, turns them into durations in a
 * StatisticData object, and on finish commits them as an analytics event and passes them to a
 * reporter. Callers drive it through the lifecycle callbacks in order: onStarted or
 * onSessionStarted, then onDnsed, onConnected, onPosted, onResponseCode, onDataFirstReceiveed,
 * onDataFinished and onFinish. Each duration is the difference of two recorded times, so a
 * callback that arrives late or is skipped changes every value that reads it. Native SPDY timings
 * from onStaticsDataReceived overwrite the send, wait and network durations. Timeout, exception
 * and degrade callbacks commit separate events on their own.
 */
package anetwork.channel.statist;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.ssl.constant.SslMode;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.StringUtil;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SuperviseData;

/**
 * 网络请求统计<br>
 * ①量度统计、报警<br>
 * ②日志打印<br>
 */
public class Statistics {
  
  //--------------------------start  统计的时间点 ------------------
  /**
   * 请求开始时间   request.reqStartTime
   */
  protected long aNetStartTime;
  /**
   * 请求入口网络层开始的时间   (包装处理时间 wait+overhead)
   */
  protected long mStartTime = 0;
  
  /**
   * dns解析结束时间
   */
  protected long mDnsedTime = 0;
  
  /**
   * TCP connect 成功的时间
   */
  protected long mConnectTime = 0;
  
  /**
   * 准备发送body的时间
   */
  protected long mSendBeginTime = 0;
  
  /**
   * body发送结束的时间
   */
  protected long mSendEndTime = 0;
  
  /**
   * done header 返回的时间 ( 网络链路 netTiime)
   */
  protected long mResponseCodeTime = 0;
  
  /**
   * received first byte (首包网络时间)
   */
  protected long mFirstDataTime = 0;
  
  /**
   * receive finished (包接收时间 receiveData Time)
   */
  protected long mFinishTime = 0;
  
  //--------------------------end  统计的时间点 ------------------
  
  protected int mCompressSize;
  protected int mUncompressSize;
  
  /**
   * Defaults to HTTP when no config is given; it picks the SPDY branch for isSSL and is passed to
   * ANetPerformanceStatistics.
   */
  protected ConnTypeEnum connType  = ConnTypeEnum.HTTP;
  protected boolean isTcpConnected = false;//Tcp是否连接成功
  private boolean   isSpdy         = false;
  
  private String TAG = "ANet.Statistcs";
  

  private RequestConfig mConfig;
  
  /**
   * Static, so one reporter set through setReport receives the StatisticData of every instance's
   * onFinish.
   */
  private static IReportStatics mReport;
  
  public Statistics(RequestConfig config){
      this.mConfig = config;
      statData = new StatisticData();
      if(mConfig != null){
          connType = mConfig.getConnType();
          statData.host = mConfig.getHost();
      }
      statData.connType = this.connType;
      // For SPDY, SSL means the config's SSL mode equals the 0-RTT mode value; otherwise it is
      // judged from the original URL's scheme, with a null URL tested as an empty string.
      isSpdy = ConnTypeEnum.SPDY.equals(connType);
      statData.isSpdy = isSpdy;
      if(isSpdy){
          statData.isSSL = (config.getSslMode() == SslMode.SSL_0_RTT.intValue());
      }else{
          statData.isSSL =  StringUtil.isHttpsUrl(config.getOrigUrl()==null ? "" : config.getOrigUrl().toString());
      }
  }

    /**
     * Created once in the constructor and filled in by the callbacks; getStatisticData returns
     * this same object, so the reporter and callers see the later updates.
     */
    private StatisticData statData = null;
  
  
  //-----  inner logic  ----
  public void onStarted(){
      // Every phase time starts equal to the start time, so a phase whose callback never fires
      // gives a duration of 0 instead of one measured from the epoch.
      mStartTime = System.currentTimeMillis();
      
      mDnsedTime = mStartTime;
      mConnectTime    = mStartTime;
      
      mResponseCodeTime = mStartTime;
      mFirstDataTime  = mStartTime;
      mFinishTime     = mStartTime;
      // Falls back to mStartTime when the config has no request, making oneWayTime_ANet equal
      // oneWayTime_AEngine.
      this.aNetStartTime = mConfig.getRequest()==null?mStartTime:mConfig.getRequest().reqStartTime;
  }
  
  public void onDnsed(){
      mDnsedTime = System.currentTimeMillis();
  }
  
  public void onConnected(){
      mConnectTime = System.currentTimeMillis();
      isTcpConnected = true;
  }
  
  public void onPosted(){
      mSendEndTime = System.currentTimeMillis();
      // Measured from the connect time, so it covers any wait before sending as well as the body
      // send itself.
      statData.postBodyTime = mSendEndTime - mConnectTime;
  }

    public void onResponseCode(int respCode, Map<String, List<String>> headers) {
        mResponseCodeTime = System.currentTimeMillis();
        // Needs onPosted to have set mSendEndTime first; onStarted does not reset that field.
        statData.netTime = mResponseCodeTime - mSendEndTime;

        if (headers == null) { return; }

        // Only the first value of the "s-rt" header is used; if the header is missing, empty or
        // blank, serverRT keeps its old value.
        final List<String> srtList = headers.get("s-rt");

        if ((srtList != null) && !srtList.isEmpty()) {
            String sRT = srtList.get(0);

            if (StringUtils.isBlank(sRT)) { return; }

            try {
                statData.serverRT = Long.parseLong(sRT);
            } catch (NumberFormatException e) {              //不应该出现这样的情况
                TBSdkLog.e(TAG, "get serverRT error.", e);
            }
        }
    }
  
  
  public void onDataFirstReceiveed(){
      mFirstDataTime = System.currentTimeMillis(); 
      // Measured from connect, not from the send end; onStaticsDataReceived may recompute it from
      // the send start.
      statData.firstDataTime = mFirstDataTime - mConnectTime;
  }
  
  /**
   * 分发接收数据的大小
   */
  public void onDataReceiveSize(int index, int size, int total, byte[] out){
  }
  
  /**
   * 完成接收所有数据
   * @param totalSize 总数据大小
   */
  public void onDataFinished(long totalSize){
      // Sets all phase times to now when no start was recorded, so the durations come out near 0
      // instead of being taken from 0.
      if(mStartTime==0){
          onStarted();
      }
      mFinishTime = System.currentTimeMillis();
      statData.totalSize = totalSize;
      statData.receiveDataTime = mFinishTime - mFirstDataTime;
      // Integer division: 5000 over 20 gives 250; when receiveDataTime is 0 or less, dataSpeed is
      // set to totalSize, here 5000.
      statData.dataSpeed = statData.receiveDataTime>0 ? (statData.totalSize / statData.receiveDataTime) : statData.totalSize; //速度为负数无意义。
      
      ANetPerformanceStatistics.recordOneRequestData(connType, statData.receiveDataTime, totalSize, isTcpConnected);
  }
  
 
  
  public void onDisConnectioned() {
      isTcpConnected = false;
  }

  
  /**
   * callback inner exchange
   * @param event
   */
  public void onFinish(DefaultFinishEvent event){ 
      if(mStartTime==0){
          onStarted();
      }
      mFinishTime = System.currentTimeMillis();
     
      // Success means a non-null event whose HTTP code equals HTTP_SC_OK; any other code, or a
      // null event, counts as failure.
      if(null != event && NetworkErrorConstant.HTTP_SC_OK == event.getHttpCode()){
          statData.isRequestSuccess = true;
      }else{
          statData.isRequestSuccess = false;
      }
      
      // The commit runs before the reporter call, so the reporter sees the dnsTime, tcpConnTime,
      // one-way times and ip_port filled in by it.
      commitReqStatData();
      if(mReport != null){
          mReport.onReport(statData);
      }
  }
  
  
  private void commitReqStatData(){
      String host = null;
      String costTime = null;
      String success = null;
      Map<String,String> args = new HashMap<String, String>();
      try {
          // Clamped to 0 when the DNS time is not after the start, which is the case when onDnsed
          // never ran and onStarted set both to the same value.
          statData.dnsTime    = (int)(mDnsedTime>mStartTime ? (mDnsedTime - mStartTime) :  0L);
          statData.tcpConnTime  = (mConnectTime - mStartTime);
        
          // oneWayTime_ANet runs from the request's own start time, oneWayTime_AEngine from when
          // this layer started.
          statData.oneWayTime_ANet = (mFinishTime - aNetStartTime);
          statData.oneWayTime_AEngine = (mFinishTime - mStartTime);
          //report
          host = statData.host;
          costTime = String.valueOf(statData.oneWayTime_AEngine); //totalReq
          success = statData.isRequestSuccess ? "1" : "0"; //Success
          // Parses the IP URL, or else the original URL, for host:port and, for matching user
          // agents, the API name and version; the parts that cannot be found stay empty.
          ApiInfo apiInfo = ApiInfo.getApiInfo(mConfig);
            statData.ip_port = apiInfo.ip_port;

          args.put("isRequestSuccess", success);
          args.put("dnsTime", String.valueOf(statData.dnsTime));
          args.put("isDNSTimeout", String.valueOf(statData.isDNSTimeout));
          args.put("oneWayTime", String.valueOf(statData.oneWayTime_AEngine));
          args.put("tcpLinkDate", String.valueOf(statData.tcpConnTime));
          args.put("waitTime", String.valueOf(statData.spdyWaitTime));
          args.put("postBodyTime", String.valueOf(statData.postBodyTime));
          args.put("firstDataTime", String.valueOf(statData.firstDataTime));
          args.put("serverRT", String.valueOf(statData.serverRT));
          args.put("netTime", String.valueOf(statData.netTime));
          args.put("totalSize", String.valueOf(statData.totalSize));
          args.put("recDataTime", String.valueOf(statData.receiveDataTime));
          args.put("dataSpeed", String.valueOf(statData.dataSpeed));
          args.put("spdy", isSpdy ? "1" : "0");
          args.put("isSSL", statData.isSSL ? "1" : "0");

          args.put("ip_port", apiInfo.ip_port);
          args.put("api", apiInfo.apiName);
          args.put("version", apiInfo.apiVersion);
          args.put("isIPProxy", NetworkStatusHelper.IsProxy() ? "1" : "0");
          args.put("nettype", NetworkStatusHelper.getNetType());
          UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_NETWORK, StatisticsUtil.EVENT_ID_NETWORK, host, costTime, success, args);
          // These debug keys are put into args after the commit call and go into the debug log
          // line.
          if(TBSdkLog.isPrintLog()){
              //debug
              args.put("oneWayTime_ANet", String.valueOf(statData.oneWayTime_ANet));
              args.put("oneWayTime_Jni", String.valueOf(statData.oneWayTime_Jni));
              args.put("responseBodySize", String.valueOf(statData.responseBodySize));
              args.put("mUncompressSize", String.valueOf(mUncompressSize));
              args.put("compressSize", String.valueOf(mCompressSize));
              
              TBSdkLog.d(TAG, UTAdapterUtil.getCommitInfo(StatisticsUtil.EVENT_ID_NETWORK, host, costTime, success, args));
          }
      } catch (Throwable e) {
          // Any failure while building or committing is swallowed; when logging is on, the args
          // gathered so far are written with the error.
          if(TBSdkLog.isPrintLog()){
              TBSdkLog.e(TAG, UTAdapterUtil.getCommitInfo(StatisticsUtil.EVENT_ID_NETWORK, host, costTime, success, args), e);
          }
      }
  }
  
  /*  统计数据项：
   *  
   *  Page          : Page_Net_Exception
   *  Point         : 65114
   *  arg1/refCode  : 204
   *  arg2/arg      : 
   *  host          : 
   *  
   *  ---args---
   *  errorMsg        : Socket Timeout
   *  url             : 请求url
   */
  
  public void onSocketTimeout(URL url){
      try {
          // A null URL is sent as an empty host and URL rather than failing; any exception from
          // the commit is ignored.
          String host = (null == url ? "" : url.getHost());
          String msg = "Socket Timeout";
          Map<String,String> args = StatisticsUtil.getStackMap(msg, null);
          args.put("url", null == url ? "" : url.toString());
          UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_EXCEPTION, StatisticsUtil.EVENT_ID_EXCEPTION_NET, StatisticsUtil.TYPE_SOCKET_TIMEOUT_EXCEPTION, "", host, args);
      } catch (Exception e) {
      }
      
  }
  
  public void onConnectTimeout(URL url){
      try {
          String host = (null == url ? "" : url.getHost());
          String msg = "Connect Timeout";
          Map<String,String> args = StatisticsUtil.getStackMap(msg, null);
          args.put("url", null == url ? "" : url.toString());
          UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_EXCEPTION, StatisticsUtil.EVENT_ID_EXCEPTION_NET, StatisticsUtil.TYPE_CONNECT_TIMEOUT_EXCEPTION, "", host, args);
      } catch (Exception e) {
      }
      
      
  }
  
  
  /**
   * 常规异常
   * @param msg
   */
  public void onException(String msg){
      try {
          // Host and URL come from the request config, not from a parameter, and the event uses
          // the connection-exception type.
          String host    = mConfig.getHost();
          Map<String,String> args = StatisticsUtil.getStackMap(msg, null);
          args.put("url", null == mConfig.getOrigUrl() ? "" : mConfig.getOrigUrl().toString());
          UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_EXCEPTION, StatisticsUtil.EVENT_ID_EXCEPTION_NET, StatisticsUtil.TYPE_CONN_EXCEPTION, "", host, args);
      } catch (Exception e) {
      }
  }
  
  
  
  /**
   * 降级时的统计项
   * 
   * Point     : EVENT_ID_DEGRADE
   * Page      : PAGE_NAME_DEGRADE
   * refCode   : 降级状态码
   * host      : 主机
   * url       : 请求url
   * ip        : 降级ip
   * port      : 降级端口port
   * isSsl     : ssl模式
   * errorCode : 触发降级的异常或错误码
   * degradeKey: 降级key
   * @param degradeType 触发降级的错误码
   */
  public boolean onDegrade(int degradeType){
      try {
          
          // The degrade key is built from the config's host IP and integer port.
          String degradeKey = DegradeHelper.getDegradeKey(mConfig.getHostIp(), mConfig.getIntPort());
          Map<String, String> args = new HashMap<String, String>();
          args.put("url", mConfig.getOrigUrl() == null ? "" : mConfig.getOrigUrl().toString());
          args.put("ip", mConfig.getHostIp());
          args.put("port", mConfig.getPort());
          args.put("isSsl", String.valueOf(mConfig.getSslMode()));
          args.put("errorCode", String.valueOf(degradeType));
          args.put("degradeKey", degradeKey);
          args.put("isIPProxy", NetworkStatusHelper.IsProxy() ? "1" : "0");
          args.put("nettype", NetworkStatusHelper.getNetType());
          UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_DEGRADE, StatisticsUtil.EVENT_ID_DEGRADE, StatisticsUtil.TYPE_SPDY_DEGRADE, "", mConfig.getHost(), args);
          if(TBSdkLog.isPrintLog()){
              args.put("host", mConfig.getHost());
              TBSdkLog.d(TAG, "onDegrade commit: " +  args.toString());
          }
      } catch (Exception e) {
          
      }
      
      // Returns true whether or not the commit succeeded.
      return true;
  }
  
  //Spdy网络库底层回调
  public void onSessionStarted(long startTime){
      // The session layer's own timestamps replace the wall-clock ones, so durations computed
      // later use them.
      this.mStartTime = startTime;
  }
  public void onSessionConnected(long connTime){
      this.mConnectTime = connTime;
      isTcpConnected = true;
  }
  
  public void onStaticsDataReceived(SuperviseData staticsData){
      if(null != staticsData){
          mSendEndTime   = staticsData.sendEnd;
          mSendBeginTime = staticsData.sendStart;
          // If either send timestamp is 0 or negative, both fall back to the connect time, making
          // spdyWaitTime and postBodyTime both 0.
          if(mSendEndTime<=0 || mSendBeginTime<=0){
              mSendEndTime   = mConnectTime;
              mSendBeginTime = mConnectTime;
          }
          // Example: connect 100, send start 110, send end 130, response start 180 gives wait 10,
          // post body 20 and net time 50.
          statData.spdyWaitTime = mSendBeginTime - mConnectTime;
          statData.postBodyTime = (mSendEndTime > mSendBeginTime ? (mSendEndTime - mSendBeginTime) : 0);
          statData.netTime = (staticsData.responseStart - mSendEndTime);
          // A net time of 0 or less is replaced by the span from connect to first data.
          if(statData.netTime <=0 ){
              statData.netTime = mFirstDataTime - mConnectTime;
          }
          // First-data time counts from the send start when that is not before connect, otherwise
          // from connect; it reads mFirstDataTime as it stands, so onDataFirstReceiveed should
          // already have run.
          statData.firstDataTime = (mSendBeginTime>=mConnectTime ? (mFirstDataTime-mSendBeginTime) : (mFirstDataTime-mConnectTime));
          statData.responseBodySize = staticsData.recvBodySize;
          statData.oneWayTime_Jni = (staticsData.responseEnd - staticsData.requestStart);
          mCompressSize = staticsData.compressSize;
          mUncompressSize = staticsData.uncompressSize;
      }else{
          TBSdkLog.i(TAG, "底层统计数据为空");
      }
  }
  
  
  /**
   * Holds fields parsed from the request URL; every field starts as an empty string so callers can
   * put them into the args map without null checks.
   */
  static class ApiInfo {
      public String ip_port = "";
      public String ip      = "";
      public String port    = "";
      public String apiName = "";
      public String apiVersion = "";
      public ApiInfo() {
          super();
      }
      /**
       * 从请求url中解析ip、端口，MTOP请求还解析api名称和版本，
       * 如 http://203.0.113.18:80/gw/mtop.example.api/1/?...
       * @param mConfig
       * @return
       */
      public static ApiInfo getApiInfo(RequestConfig mConfig){
          ApiInfo result = new ApiInfo();
          URL url = mConfig.getIpUrl();
          if(url == null){
              url = mConfig.getOrigUrl();
          }
          if( url==null){
              return result;
          }
          String urlStr = url.toString();
          int idx_start = urlStr.indexOf("://"); 
          // A URL string without "://" or without a slash after the host returns every field
          // empty.
          if(idx_start==-1) return result;
          idx_start+=3;
          
          int idx_portEnd = urlStr.indexOf("/", idx_start);
          if(idx_portEnd==-1) return result;
          result.ip_port = urlStr.substring(idx_start, idx_portEnd);
          idx_start = idx_portEnd+1;
          
          int idx_portStart = result.ip_port.indexOf(":");
          if (idx_portStart != -1) {
                result.ip = result.ip_port.substring(0, idx_portStart);
                result.port = result.ip_port.substring(idx_portStart + 1);
          } else {
              result.ip = result.ip_port;
              // With no colon in the authority the port is always reported as "80", whatever the
              // scheme.
              result.port = "80";
          }

          String ua = mConfig.getUserAgent();
          // The API name and version are parsed only when the user agent contains the marker
          // string; otherwise only host and port are filled in.
          if (ua == null || !ua.contains("MTOPSDK")) {// 非MTOP的接口
              return result;
          }
          // Skips the first path segment ("gw" in the example), then takes the name up to the next
          // slash ("a.b") and the version up to the one after ("1").
          idx_start = urlStr.indexOf("/", idx_start);
          if(idx_start==-1) return result;
          idx_start += 1;
          int idx_nameEnd = urlStr.indexOf("/", idx_start);
          if(idx_nameEnd == -1) return result;
          int idx_vStart = idx_nameEnd  + 1;
          int idx_vEnd = urlStr.indexOf("/", idx_vStart);
          // Name and version are set only when a slash follows a non-empty version; "/gw/a.b/1"
          // with no trailing slash leaves both empty.
          if(idx_vEnd > idx_vStart){
              result.apiName = urlStr.substring(idx_start, idx_nameEnd);
              result.apiVersion = urlStr.substring(idx_vStart, idx_vEnd);
          }
          
          return result;
      }
  }
  
  
  
  public StatisticData getStatisticData(){
      return statData;
  }
  
  
  //------- instance  --------
  
    public static void setReport(IReportStatics report){
        // Not synchronized; the reporter replaces the previous one for every instance, including
        // requests already running.
        mReport = report;
    }
}
