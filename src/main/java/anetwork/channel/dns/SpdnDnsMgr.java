/*
 * Resolves hosts through the HttpDns library and answers whether a host belongs to a fixed set.
 * The two static initializers run in text order when the class loads. The first fills hostMaps
 * with host names as keys and null values. The second gives the HttpDns singleton the app context
 * and a comma-separated host list, and records in mInitSuc whether that worked. getHttpDnsResult
 * turns the HttpDns origin's IP and ports into an HttpDnsResult, while isCdnhost and
 * isSupportSpdyHost only test key membership in hostMaps.
 */
package anetwork.channel.dns;

import anetwork.channel.http.NetworkSdkSetting;

import com.spdu.httpdns.HttpDns;
import com.spdu.httpdns.HttpDnsOrigin;

import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;

public class SpdnDnsMgr {
    static final String TAG         = "ANet.SpdnDnsMgr";
    
    /**
     * Stays false if the HttpDns setup below throws any Exception or Error, so isSupportSpdn then
     * reports false for the life of the class.
     */
    static boolean      mInitSuc = false;
    //HOSTS,设置Spdy IP列表
    private static HashMap<String, HttpDnsResult> hostMaps = new HashMap<String, HttpDnsResult>();
    /**
     * Passed as one string to HttpDns.setHosts; it is kept apart from hostMaps, and the membership
     * checks below never read it.
     */
    private static String hosts = "gw.alicdn.com,gw1.alicdn.com,gw2.alicdn.com,gw3.alicdn.com,"
        + "gw4.alicdn.com,img.taobaocdn.com,img01.taobaocdn.com,img02.taobaocdn.com,img03.taobaocdn.com,"
        + "img04.taobaocdn.com,q.i01.wimg.taobao.com,q.i02.wimg.taobao.com,q.i03.wimg.taobao.com,q.i04.wimg.taobao.com,"
        + "i.mmcdn.cn,gtms01.alicdn.com,wwc.taobaocdn.com,a.tbcdn.cn,hws.wapa.taobao.com,hws.m.taobao.com,api.m.taobao.com,api.wapa.taobao.com,api.waptest.taobao.com";
    static{

    // Only the keys matter: every value is null and nothing in this class writes a result back
    // into the map.
    hostMaps.put("gw.alicdn.com", null);
    hostMaps.put("gw1.alicdn.com", null);
    hostMaps.put("gw2.alicdn.com", null);
    hostMaps.put("gw3.alicdn.com", null);
    hostMaps.put("img.taobaocdn.com", null);
    hostMaps.put("img01.taobaocdn.com", null);
    hostMaps.put("img02.taobaocdn.com", null);
    hostMaps.put("img03.taobaocdn.com", null);
    hostMaps.put("img04.taobaocdn.com", null);
    hostMaps.put("q.i01.wimg.taobao.com", null);
    hostMaps.put("q.i02.wimg.taobao.com", null);
    hostMaps.put("q.i03.wimg.taobao.com", null);
    hostMaps.put("q.i04.wimg.taobao.com", null);
    hostMaps.put("i.mmcdn.cn", null);
    hostMaps.put("gtms01.alicdn.com", null);
    hostMaps.put("wwc.taobaocdn.com", null);
    hostMaps.put("a.tbcdn.cn", null);
    hostMaps.put("api.m.taobao.com", null);
    hostMaps.put("api.wapa.taobao.com", null);
    hostMaps.put("api.waptest.taobao.com", null);
    hostMaps.put("hws.wapa.taobao.com", null);
    hostMaps.put("hws.m.taobao.com", null);

    }

    static {
        try {
            HttpDns httpDns = HttpDns.getInstance();
            httpDns.setHttpDnsContext(NetworkSdkSetting.context);
            TBSdkLog.d(TAG, "HttpDns.getInstance().setHosts(hosts)");
            httpDns.setHosts(hosts);
            
            // Set only after setHosts returns, so a throw from getInstance, setHttpDnsContext or
            // setHosts leaves the flag false.
            mInitSuc = true;
        } catch (Exception e) {
            mInitSuc = false;
            TBSdkLog.e(TAG, "init spdu failed:" + e.getMessage(), e);
        } catch (Error error) {
            mInitSuc = false;
            error.printStackTrace();
        }
    }

    static boolean isSupportSpdn(){
        return mInitSuc;
    }



    /**
     * ip and host are package-private, so only code in anetwork.channel.dns can read them; port is
     * -1 when the requested kind of port is missing.
     */
    public static class HttpDnsResult {
        String ip;
        String host;
        int    port;
        public boolean supportSpdy;
    }
    
    public static HttpDnsResult getHttpDnsResult(final String host,boolean isSsl) {
        HttpDnsResult result = null;
        // The init flag is only logged; the lookup below runs whether or not setup succeeded, and
        // any exception it throws turns into a null result.
        if(SpdnDnsMgr.isSupportSpdn()){
            TBSdkLog.i(TAG, "[getHttpDnsResult] isSupportSpdn()=" + SpdnDnsMgr.isSupportSpdn());
        } else {
            TBSdkLog.e(TAG, "[getHttpDnsResult] isSupportSpdn()=" + SpdnDnsMgr.isSupportSpdn());
        }
        try {
            HttpDnsOrigin origin = HttpDns.getInstance().getOriginByHttpDns(host);
            if (origin == null) {
                TBSdkLog.i(TAG, "spdy httpdns return HttpDnsOrigin=null for host:" + host);
                return null;
            }

            String ip = origin.getOriginIP();
            if (ip == null || ip.length() < 1) {
                TBSdkLog.i(TAG, "spdy httpdns return ip=null for host:" + host);
                return null;
            }
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.d(TAG, "host=" + host + ", spdyIp=" + ip + ", spdyPort=" + origin.getOriginPort()
                           + ", spdySslPort=" + origin.getOriginsecurityPort());
            }
            result = new HttpDnsResult();
            result.ip = ip;
            // The SSL flag picks which origin port is used. A port of zero or less gives a result
            // with the IP, port -1 and supportSpdy false rather than null. For example, isSsl true
            // with a security port of 443 returns port 443, then asks HttpDns whether that IP
            // supports SPDY.
            if (isSsl) {
                if (origin.getOriginsecurityPort() <= 0) {
                    result.port = -1;
                    result.supportSpdy = false;
                    result.host = host;
                    return result;
                }
                result.port = origin.getOriginsecurityPort();
            } else {
                if (origin.getOriginPort() <= 0) {
                    result.port = -1;
                    result.supportSpdy = false;
                    result.host = host;
                    return result;
                }
                result.port = origin.getOriginPort();
            }
            
            result.supportSpdy = HttpDns.getInstance().isSupportSpdy(ip);
            result.host = host;
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[getHttpDnsResult] error",e);
            result = null;
        }
        return result;
    }
    
    public static boolean isCdnhost(String host) {
        if (host == null)
            return false;
        // Gives the same answer as isSupportSpdyHost: true only for an exact, case-sensitive key
        // match.
        return  hostMaps.containsKey(host);
    }
    
    public static boolean isSupportSpdyHost(String host) {
        if (host == null)
            return false;
        return hostMaps.containsKey(host);
    }
    
}
