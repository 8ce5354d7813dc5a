/*
 * Holds the event IDs and type codes that the statistics classes pass to UTAdapterUtil.commit.
 */
package anetwork.channel.statist;

public class NetworkMonitorUtil {

    /**
     * Used by commitReqStatData for the per-request performance event.
     */
    public static final int  EVENT_ID_NETWORK_PERFORMANCE_INDEX   = 64301;
    public static final int  EVENT_ID_NETWORK__LINK_MULTIPLEXING  = 64350;
    public static final int  EVENT_ID_NETWORK_PERFORMANCE_STATISTICS  = 64351;

    public static final int  EVENT_ID_NETWORK_EXCEPTION_COMMON   = 64390;
    /**
     * Used by the timeout, exception and degrade callbacks, which pass a TYPE_ code or, for
     * degrade, the raw error code right after the event ID.
     */
    public static final int  EVENT_ID_NETWORK_EXCEPTION_PRIVATE  = 64391;

    /**
     * The type codes run from TYPE_OFFSET + 1 to TYPE_OFFSET + 16, each one higher than the one
     * before; TYPE_OFFSET itself is not one of them.
     */
    public static final int  TYPE_OFFSET                        = 200;
    public static final int  TYPE_CONN_EXCEPTION                = 201;
    public static final int  TYPE_HTTPDNS_EXCEPTION             = 202;
    public static final int  TYPE_SOCKET_TIMEOUT_EXCEPTION      = 203;
    public static final int  TYPE_CONNECT_TIMEOUT_EXCEPTION     = 204;
    public static final int  TYPE_HTTPS_EXCEPTION               = 205;
    public static final int  TYPE_SPDU_DNS_EXCEPTION            = 206;
    public static final int  TYPE_SPDY_DOWNUPGRADE_EXCEPTION    = 207;
    public static final int  TYPE_SPDY_INTERNAL_EXCEPTION       = 208;
    public static final int  TYPE_SPDY_SESSION_PERSISTENT       = 209;
    public static final int  TYPE_SPDY_SESSION_RESET_STREAM     = 210;
    public static final int  TYPE_UNCAUGHT_EXCEPTION     	    = 211;
    public static final int  TYPE_REMOTE_CALL_EXCEPTION         = 212;
    public static final int  TYPE_REMOTE_SERVICE_EXCEPTION      = 213;
    public static final int  TYPE_SPDYSSL_TIMEOUT_DEGRADE_TO_SPDY = 214;
    public static final int  TYPE_SPDY_TIMEOUT_DEGRADE_TO_HTTP  = 215;
    public static final int  TYPE_REMOVE_HEAD_EXCEPTION         = 216;


    public static final String NETWORK_PERF_UT_TAG = "mtopsdk.network.perf";
    public static final String NETWORK_EXCEP_UT_TAG = "mtopsdk.network.excep";

}
