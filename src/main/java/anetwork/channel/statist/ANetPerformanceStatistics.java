/*
 * Accumulates response sizes, durations and request counts in static counters, split between HTTP
 * and every other connection type, and reports them in batches. recordOneRequestData adds each
 * request under the shared lock and, once either request count reaches 20, calls commitStatData.
 * commitStatData sends the totals as one UT event and then resets all counters, whether or not the
 * send succeeded.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.ConnTypeEnum;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

public class ANetPerformanceStatistics {
	private static final String TAG = "ANet.ANetPerformanceStatistics";
	private ANetPerformanceStatistics() {
	}
	
	/**
	 * These counters are static and are guarded by lock when they are written through
	 * recordOneRequestData or clearStatData.
	 */
	private static long mTotalSize = 0L;
	private static long mSpdyDataTotalSize = 0L;
	private static long mHttpDataTotalSize = 0L;
	private static long mSpdyTime = 0L;
	private static long mHttpTime = 0L;
	private static int mHttpRequestTime = 0;
	private static int mSpdyRequestTime = 0;
	private static int mSpdyTcpConnectTime = 0;
	private static Object lock = new Object();
	/**
	 * 含有计数器的累计流控
	 */
	public static void recordOneRequestData(ConnTypeEnum connType,long reqTime, long responseDataSize,boolean isTcpConnected) {
		synchronized (lock) {
			mTotalSize += responseDataSize;
			if (ConnTypeEnum.HTTP.equals(connType)) {
				mHttpTime += reqTime;
				mHttpRequestTime++;
				mHttpDataTotalSize += responseDataSize;
			} else {
				mSpdyTime += reqTime;
				mSpdyRequestTime++;
				mSpdyDataTotalSize += responseDataSize;
				if(isTcpConnected) {
					mSpdyTcpConnectTime++;
				}
			}
			
			if(TBSdkLog.isPrintLog()) {
			    TBSdkLog.d(TAG, responseDataSize + ",httpSize="+mHttpDataTotalSize+",spdySize="+mSpdyDataTotalSize);
			}
			
			// The count is checked after it is incremented, so the 20th HTTP or 20th SPDY request
			// triggers the commit: 19 HTTP plus 5 SPDY requests do not, but the next HTTP request
			// does.
			if (mHttpRequestTime >= 20 || mSpdyRequestTime >= 20) {
				commitStatData();
			}
		}
	}
	
	/**
	 * 提交流控流量统计数据
	 */
	public static void commitStatData() {
		// arg1 is the total byte count, arg2 the summed HTTP and SPDY time, and arg3 the SPDY byte
		// count; the remaining figures go into the args map.
		String arg1=String.valueOf(mTotalSize);
		String arg2=String.valueOf(mHttpTime+mSpdyTime);
		String arg3=String.valueOf(mSpdyDataTotalSize);
		Map<String,String> args = new HashMap<String, String>();
		args.put("SpdyTime",String.valueOf(mSpdyTime));
		args.put("HttpDataTotalSize",String.valueOf(mHttpDataTotalSize));
		args.put("HttpTime", String.valueOf(mHttpTime));
		args.put("SpdyRequestTime",String.valueOf(mSpdyRequestTime));
		args.put("HttpRequestTime",String.valueOf(mHttpRequestTime));
		try {
			if(TBSdkLog.isPrintLog()) {
				TBSdkLog.d(TAG, UTAdapterUtil.getCommitInfo(StatisticsUtil.EVENT_ID_NETWORK_PERFORMANCE_STATISTICS,arg1,arg2,arg3,args));
			}
			UTAdapterUtil.commit("Page_Network", StatisticsUtil.EVENT_ID_NETWORK_PERFORMANCE_STATISTICS,arg1,arg2,arg3,args);			
		} catch (Throwable e) {
			if(TBSdkLog.isPrintLog()) {
				TBSdkLog.e(TAG,"commit msg error: " + UTAdapterUtil.getCommitInfo(StatisticsUtil.EVENT_ID_NETWORK_PERFORMANCE_STATISTICS,arg1,arg2,arg3,args), e);
			}
		}finally{
			// Runs in finally, so the counters restart from zero even when the commit throws;
			// taking lock again here is allowed when called from recordOneRequestData because Java
			// monitors are reentrant.
			clearStatData();
		}		
	}

	private static void commitTcpStat() {
		String arg1="";
		String arg2=String.valueOf(mSpdyTcpConnectTime);
		String arg3="";
		Map<String,String> args = new HashMap<String, String>();
		args.put("requestCount", String.valueOf(mSpdyRequestTime));
		args.put("spdy", "1");
		UTAdapterUtil.commit("Page_Net_LinkReuse", StatisticsUtil.EVENT_ID_LINK_REUSE,arg1,arg2,arg3,args);
	}
	
	private static void clearStatData() {
		synchronized (lock) {
			mTotalSize = 0L;
			mHttpDataTotalSize = 0L;
			mHttpRequestTime = 0;
			mHttpTime = 0L;
			mSpdyDataTotalSize = 0L;
			mSpdyRequestTime = 0;
			mSpdyTime = 0L;
			mSpdyTcpConnectTime = 0;
		}
	}
}
