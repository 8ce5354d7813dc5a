/*
 * Decides whether a connection should fall back from SPDY, with separate bookkeeping for plain and
 * SSL connections. Callers record an endpoint as an "ip:port" key through the save methods. The
 * check methods then report that a fallback is needed when that key is cached, or when DnsMgr does
 * not report SPDY support on a usable port for the host.
 */
package anetwork.channel.degrade.util;

import anetwork.channel.dns.DnsMgr;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPDY降级Helper类
 * 
 */
public class DegradeHelper {

	/**
	 * The checks only test whether a key is present, so any stored value, true or false, marks the
	 * endpoint as degraded.
	 */
	private static ConcurrentHashMap<String, Boolean> spdyDegradeCache = new ConcurrentHashMap<String, Boolean>();
	private static ConcurrentHashMap<String, Boolean> spdySslDegradeCache = new ConcurrentHashMap<String, Boolean>();

	/**
	 * 获取降级记录Key
	 */
	public static String getDegradeKey(URL url, boolean isSsl) {
		// The key stays empty when HttpDns has no entry for the host or the IP lacks SPDY support.
		// The save methods reject empty keys, so such a lookup never hits the cache.
		String key = "";
		if (null != url) {
			DnsMgr.DnsInfo dnsInfo = DnsMgr.getDnsInfo(url.getHost());
			if (null != dnsInfo && dnsInfo.supportSpdy) {
				// 得到ip,最好不用host
				if (isSsl) {
					key = getDegradeKey(dnsInfo.ip, dnsInfo.spdySslPort);
				} else {
					key = getDegradeKey(dnsInfo.ip, dnsInfo.spdyPort);
				}
			}
		}
		return key;
	}

	public static String getDegradeKey(String ip, int port) {
		return ip + ":" + port;
	}

	/**
	 * 是否需要non-ssl spdy连接降级(只针对非ssl连接)
	 */
	public static boolean isSpdyNeedDegrade(URL url, boolean isSsl) {
		if (isSsl) {
			return false;
		}
		if (spdyDegradeCache.containsKey(getDegradeKey(url, isSsl))) {
			return true;
		}
		// Any failure counts as needing a fallback; a null url, for example, throws on getHost and
		// returns true here.
		try {
			if (!DnsMgr.isSupportSpdyHost(url.getHost())) {
				return true;
			}
		} catch (Throwable e) {
			return true;
		}

		return false;
	}

	/**
	 * 是否需要ssl连接降级(只针对https连接)
	 */
	public static boolean isSpdySslNeedDegrade(URL url, boolean isSsl) {
		if (!isSsl) {
			return false;
		}
		if (spdySslDegradeCache.containsKey(getDegradeKey(url, isSsl))) {
			return true;
		}
        try {
            if (!DnsMgr.isSupportSpdySslHost(url.getHost())) {
                return true;
            }
        } catch (Throwable e) {
            return true;
        }
		return false;
	}

	public static synchronized void saveSpdyDegradeCache(String key,
			Boolean isDegrade) {
		if (null != key && key.length() > 0) {
			spdyDegradeCache.put(key, isDegrade);
		}
	}

	public static synchronized void saveSpdySslDegradeCache(String key,
			Boolean isDegrade) {
		if (null != key && key.length() > 0) {
			spdySslDegradeCache.put(key, isDegrade);
		}
	}

}
