/*
 * Holds the event IDs, page names and type codes used when committing network statistics, and
 * builds the shared error-argument map. Type codes are TYPE_OFFSET plus a per-kind step, so
 * general exceptions run 201 to 205, SPDY ones 221 and 222, remote-call ones 231 and 232, and
 * header removal is 241. getStackMap is used by the timeout and exception callbacks, which then
 * add the request URL before committing.
 */
package anetwork.channel.statist;

import anetwork.channel.http.NetworkStatusHelper;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StackTraceUtil;

public class StatisticsUtil {
    /*---------- Consts ---------*/
    
   
    public static final int EVENT_ID_NETWORK                      = 65111;
    public static final int EVENT_ID_NETWORK_PERFORMANCE_STATISTICS = 64351;
    public static final int EVENT_ID_LINK_REUSE             = 65112;
    public static final int EVENT_ID_DEGRADE                = 65113;
    public static final int EVENT_ID_EXCEPTION_COMMON       = 65114;
    /**
     * An alias, so network exceptions and common exceptions are committed under the same event ID.
     */
    public static final int EVENT_ID_EXCEPTION_NET           = EVENT_ID_EXCEPTION_COMMON;
    
    
    public static final String PAGE_NAME_NETWORK            = "Page_Network";
    public static final String PAGE_NAME_LINK_REUSE         = "Page_Net_LinkReuse";
    public static final String PAGE_NAME_DEGRADE            = "Page_Net_Degrade";
    public static final String PAGE_NAME_EXCEPTION          = "Page_Net_Exception";
    
    
    public static final int    TYPE_SPDY_DEGRADE            = -9001;
    public static final int    TYPE_OFFSET                  = 200;
    
    /**
     * Not built from TYPE_OFFSET, but it lies in the same 200 range as the other exception types.
     */
    public static final int    TYPE_UNCAUGHT_EXCEPTION      = 299;
    
    //------------常规异常-----------
    public static final int    TYPE_HTTPDNS_EXCEPTION       = TYPE_OFFSET + 1; // 201：httpdns异常
    public static final int    TYPE_CONN_EXCEPTION          = TYPE_OFFSET + 2; // 202：tcp connect时出现异常
    public static final int    TYPE_CONNECT_TIMEOUT_EXCEPTION = TYPE_OFFSET + 3; // 203：connect timeout
    public static final int    TYPE_SOCKET_TIMEOUT_EXCEPTION= TYPE_OFFSET + 4; // 204：socket read时出现timeout
    public static final int    TYPE_HTTPS_EXCEPTION         = TYPE_OFFSET + 5; // 205：https异常
    
    //------------Spdy异常-----------
    public static final int    TYPE_SPDY_INNER_EXCEPTION    = TYPE_OFFSET + 21;
    public static final int    TYPE_SPDY_SESSION_RESET_STREAM   = TYPE_OFFSET + 22;
    //----------  三方调用Api异常  ----
    public static final int TYPE_REMOTE_CALL_EXCEPTION         = TYPE_OFFSET + 31;
    public static final int TYPE_REMOTE_SERVICE_EXCEPTION     = TYPE_OFFSET + 32;
    
    
    public static final int    TYPE_REMOVE_HEAD_EXCEPTION  = TYPE_OFFSET + 41;
    
    
    /**
     * Returns a map holding errorMsg, the proxy flag as "1" or "0", the network type and, only
     * when e is non-null, its stack trace. Any Throwable thrown while filling it is swallowed and
     * the partly filled map is returned, so callers always get a map they can add to.
     */
    public static Map<String,String> getStackMap(String errorMsg, Throwable e){
        Map<String,String> args = new HashMap<String, String>();
        try {
            args.put("errorMsg", errorMsg);
            args.put("isIPProxy", (NetworkStatusHelper.IsProxy() ? "1" : "0"));
            args.put("nettype", NetworkStatusHelper.getNetType());
            if(e!=null){
                //important: exceptionStack
                args.put("exceptionStack", StackTraceUtil.getStackTrace(e));             
            }
        } catch (Throwable e2) {
        }
        return args;
    }
    

}
