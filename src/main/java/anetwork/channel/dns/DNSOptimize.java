/*
 * Looks up a list of host names ahead of use on the shared default thread pool, so the resolver
 * has them before connections ask. The whole run is skipped when there is no network. A host that
 * fails to resolve is logged and reported as an exception event, and the loop continues with the
 * next host.
 */
package anetwork.channel.dns;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.http.ThreadPoolExecutorFactory;
import anetwork.channel.statist.StatisticsUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

/**
 * 在后台线程中预先解析给定的域名
 */
public class DNSOptimize {
	private static final String TAG = "ANet.DNSOptimize";

	public static void start(final String[] hosts) {
		ThreadPoolExecutorFactory.getDefaulThreadPoolExecutor().submit(
				new Runnable() {

					public void run() {
						// The network status is checked once per run, not once per host.
						if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
							return;
						}
						for (int i = 0; i < hosts.length; i++) {
							String host = hosts[i];
							InetAddress inetAddress = null;
							try {
								inetAddress = InetAddress.getByName(host);
							} catch (UnknownHostException e) {
								String logStr = "domain dns parse failed.";
								TBSdkLog.e(TAG, logStr + " host=" + host, e);
								UTAdapterUtil.commit(
										"Page_Net_Exception",
										StatisticsUtil.EVENT_ID_EXCEPTION_COMMON, StatisticsUtil.TYPE_HTTPDNS_EXCEPTION, "", host, StatisticsUtil.getStackMap(logStr, e));
							}

							if (inetAddress != null) {
								inetAddress.getHostAddress();
							}
						}
					}
				});

	}

}
