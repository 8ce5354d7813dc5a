/*
 * Resolves host names through the HttpDns library into an IP plus SPDY ports, and rewrites request
 * URLs to target that IP. init must run with a Context to give HttpDns the fixed host list before
 * lookups are useful. Every lookup queries HttpDns afresh. When HttpDns has no answer or no usable
 * port, getDnsUrl falls back to addresses supplied by onHackHost, picked at random, and finally to
 * the original URL.
 */
package anetwork.channel.dns;

import android.content.Context;

import anetwork.channel.entity.ConnTypeEnum;

import com.spdu.httpdns.HttpDns;
import com.spdu.httpdns.HttpDnsOrigin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class DnsMgr {
	private static final String TAG = "ANet.DnsMgr";

	/**
	 * Override addresses per host, filled by onHackHost and read by getHackUrl and isDomainHack. A
	 * later put for the same host replaces the whole list.
	 */
	private static Hashtable<String, ArrayList<String>> mtopIpMaps = new Hashtable<String, ArrayList<String>>();

	private static boolean isInit = false;

	static private ArrayList<String> hostList = new ArrayList<String>();
	static private ConcurrentHashMap<String, DnsInfo> hostMaps = new ConcurrentHashMap<String, DnsMgr.DnsInfo>();

	/**
	 * A port field of -1 means HttpDns gave no usable port. httpPort is 80 for every instance
	 * built here.
	 */
	public static class DnsInfo {
		public String host;
		public String ip;
		public int httpPort = 80;
		public int spdyPort;
		public int spdySslPort;
		public boolean supportSpdy;
	}

	private static void initHost() {
		hostList.add("gw.cdn-a.example");
		hostList.add("gw1.cdn-a.example");
		hostList.add("gw2.cdn-a.example");
		hostList.add("gw3.cdn-a.example");
		hostList.add("gw4.cdn-a.example");
		hostList.add("img.cdn-b.example");
		hostList.add("img01.cdn-b.example");
		hostList.add("img02.cdn-b.example");
		hostList.add("img03.cdn-b.example");
		hostList.add("img04.cdn-b.example");
		hostList.add("q.i01.wimg.shop.example");
		hostList.add("q.i02.wimg.shop.example");
		hostList.add("q.i03.wimg.shop.example");
		hostList.add("q.i04.wimg.shop.example");
		hostList.add("i.cdn-c.example");
		hostList.add("gtms01.cdn-a.example");
		hostList.add("wwc.cdn-b.example");
		hostList.add("a.cdn-d.example");
		hostList.add("hws.wapa.shop.example");
		hostList.add("hws.m.shop.example");
		hostList.add("api.m.shop.example");
		hostList.add("api.wapa.shop.example");
		hostList.add("api.waptest.shop.example");
		hostList.add("unit.api.m.shop.example");
		hostList.add("unit.api.wapa.shop.example");
		hostList.add("unit.api.waptest.shop.example");
		hostList.add("mclient.pay.example");
		hostList.add("h5.m.shop.example");
		hostList.add("g.cdn-d.example");
	}

	/**
	 * After one success, later calls return at once. A null Context or an HttpDns failure leaves
	 * isInit false, so a later call retries. The host list is filled only while it is empty, so
	 * retries do not add duplicate hosts.
	 */
	public synchronized static void init(Context context) {
		if (isInit) {
			return;
		}

		if (context == null) {
			TBSdkLog.e(TAG, "DnsMgr init failed. Context is null.");
			return;
		}
		if (hostList.isEmpty()) {
			initHost();
		}

		HttpDns httpDns;
		try {
			httpDns = HttpDns.getInstance();
			httpDns.setHttpDnsContext(context);
			httpDns.setHosts(hostList);
			isInit = true;
			TBSdkLog.d(TAG,"HttpDns.getInstance().setHosts(hostList)");
		} catch (Throwable t) {
			isInit = false;
			TBSdkLog.e(TAG, "init HttpDns failed.", t);
		}
	}

	public static void setErrorHostIp(String host,String hostIp) {
		HttpDns httpDns = HttpDns.getInstance();
		httpDns.SetErrorByHost(host, hostIp);
	}
	
	public static boolean isSupportSpdyHost(String host) {
		DnsInfo dnsInfo = getDnsInfo(host);
		if (null == dnsInfo) {
			return false;
		}
		// A port of -1, set when HttpDns reports none, makes the host count as not supporting SPDY
		// even when its IP does.
		return dnsInfo.supportSpdy && dnsInfo.spdyPort > 0;
	}

	public static boolean isSupportSpdySslHost(String host) {
		DnsInfo dnsInfo = getDnsInfo(host);
		if (null == dnsInfo) {
			return false;
		}
		return dnsInfo.supportSpdy && dnsInfo.spdySslPort > 0;
	}

	public static DnsInfo getDnsInfo(String host) {
		if (StringUtils.isBlank(host)) {
			return null;
		}

		return getHttpDnsInfo(host);
	}

	/**
	 * Returns null on any exception or a missing IP, so callers treat an error the same as an
	 * unknown host.
	 */
	private static DnsInfo getHttpDnsInfo(String host) {
		DnsInfo dnsInfo = null;
		try {
			HttpDns httpDns = HttpDns.getInstance();
			HttpDnsOrigin httpDnsOrigin = httpDns.getOriginByHttpDns(host);

			if (httpDnsOrigin == null) {
				TBSdkLog.i(TAG, "HttpDns return HttpDnsOrigin=null for host:"+host);
				return dnsInfo;
			}

			String ip = httpDnsOrigin.getOriginIP();
			if (ip == null || ip.length() < 1) {
				TBSdkLog.i(TAG, "HttpDns return ip=null for host:" + host);
				return dnsInfo;
			}

			dnsInfo = new DnsInfo();
			dnsInfo.ip = ip;
			dnsInfo.host = host;

			// Non-positive ports are stored as -1 so the port > 0 checks elsewhere reject them.
			if (httpDnsOrigin.getOriginsecurityPort() > 0) {
				dnsInfo.spdySslPort = httpDnsOrigin.getOriginsecurityPort();
			} else {
				dnsInfo.spdySslPort = -1;
			}

			if (httpDnsOrigin.getOriginPort() > 0) {
				dnsInfo.spdyPort = httpDnsOrigin.getOriginPort();
			} else {
				dnsInfo.spdyPort = -1;
			}

			// SPDY support is asked of HttpDns by IP, separately from whether any ports were
			// returned.
			dnsInfo.supportSpdy = HttpDns.getInstance().isSupportSpdy(ip);
			
			new TBSdkLog(TAG)
					.append("host=").append(host).append(", ip=").append(ip)
					.append(", supportSpdy=").append(dnsInfo.supportSpdy)
					.append(", spdyPort=").append(dnsInfo.spdyPort)
					.append(", spdySslPort=").append(dnsInfo.spdySslPort)
					.append(", httpPort=").append(dnsInfo.httpPort)
					.append(", originPort=").append(httpDnsOrigin.getOriginPort())
					.append(", securityPort=").append(httpDnsOrigin.getOriginsecurityPort()).d();

		} catch (Throwable e) {
			TBSdkLog.e(TAG, "[getHttpDnsInfo] error.", e);
			return null;
		}
		return dnsInfo;
	}
	
	public static URL getDnsUrl(URL originalUrl, ConnTypeEnum connType,
			boolean isSsl) {
		if (null == originalUrl) {
			return originalUrl;
		}

		String host = originalUrl.getHost();
		DnsInfo dnsInfo = getDnsInfo(host);
		if (null == dnsInfo)
		{
			return getHackUrl(originalUrl, host);
		}

		String ip = dnsInfo.ip;
		URL newUrl = null;
		int port = -1;
		// Example: an https request over SPDY to a host whose spdySslPort is 443 keeps 443.
		// Without SPDY, an https URL uses its default port 443 rather than httpPort, and a plain
		// http URL gets 80.
		if (ConnTypeEnum.SPDY.equals(connType) && dnsInfo.supportSpdy) {
			if (isSsl) {
				port = dnsInfo.spdySslPort;
			} else {
				port = dnsInfo.spdyPort;
			}
		} else {
			// https地址走https默认端口(443),而非http端口
			port = "https".equalsIgnoreCase(originalUrl.getProtocol()) ? originalUrl.getDefaultPort() : dnsInfo.httpPort;
		}

		new TBSdkLog(TAG).append("replace dns URL: host=").append(host).append(", ip=").append(ip)
				.append(", port=").append(port).append(", connType=").append(connType).d();

		try {
			// A -1 SPDY port ends up here and falls back to the override addresses instead of
			// building a URL without a port.
			if (port > 0) {
				newUrl = new URL(originalUrl.getProtocol(), ip, port,
						originalUrl.getFile());
			} else {
				return getHackUrl(originalUrl, host);
			}
		} catch (MalformedURLException e) {
			TBSdkLog.e(TAG, "gen newUrl error.", e);
			return getHackUrl(originalUrl, host);
		} catch (Exception e) {
			TBSdkLog.e(TAG, "gen newUrl error.", e);
			return getHackUrl(originalUrl, host);
		}

		return newUrl;
	}
	
	 /**
	  * Returns the original URL when the host has no override list. Otherwise it swaps only the
	  * host for a randomly chosen override IP, keeping the protocol, the explicit port (-1 when
	  * none) and the path with its query.
	  */
	 private static URL getHackUrl(URL originalUrl, String originalHost) {
    	String hackIp = null;
    	URL retUrl = null;
    	
		ArrayList<String> ipList = mtopIpMaps.get(originalHost);

		if (ipList != null && !ipList.isEmpty()) {
			int count = ipList.size();
			// With three entries the index is 0, 1 or 2, which spreads requests across the
			// addresses.
			int index = Math.abs(new Random().nextInt()) % count;
			hackIp = ipList.get(index);
			TBSdkLog.d(TAG, "mtop hackIp:" + hackIp);
		}

		if (hackIp != null) {
			try {
				retUrl = new URL(originalUrl.getProtocol(), hackIp,
						originalUrl.getPort(), originalUrl.getFile());
			} catch (MalformedURLException e) {
				TBSdkLog.e(TAG, "gen retUrl error.", e);
				retUrl = originalUrl;
			}
		}else {
			return originalUrl;
		}

		return retUrl;
	}
	 
	 /**
	  * True only when the host has a non-empty override list.
	  */
	 public static boolean isDomainHack(String host) {
			ArrayList<String> ipList = mtopIpMaps.get(host);
		if(ipList != null && !ipList.isEmpty()) {
			return true;
		}else{
			return false;
		}
		 
	 }
	 
	 //host劫持之后记录host和ipList
	 public static void onHackHost(String host, ArrayList<String> ips) {
			mtopIpMaps.put(host, ips);
		}

}
