/*
 * Holds the per-request settings a network connection reads from a ParcelableRequest, and fills in
 * defaults where the request is absent or gives no value. Construction builds the original URL by
 * appending URL-encoded params to the request URL, then asks DnsMgr for a replacement URL. When a
 * replacement comes back, getHeaders must later rewrite the Host header, and it also rewrites the
 * Cookie and User-Agent headers. A retry counter set from outside drives growing timeouts and the
 * retry decision. The body is read from the request's body handler, either buffered whole or
 * written to a given stream, and the byte count is kept.
 */
package anetwork.channel.entity;

import android.os.RemoteException;
import android.webkit.CookieManager;

import anetwork.channel.Param;
import anetwork.channel.aidl.ParcelableBodyHandler;
import anetwork.channel.aidl.ParcelablePersistentRetryHandler;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.dns.DnsMgr;
import anetwork.channel.ssl.SslCertcbImpl;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.statist.StatisticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.android.spdy.SslCertcb;
import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;

public class RequestConfig {

    private static final String TAG = "ANet.RequestConfig";
    
    /**
     * Base timeouts are multiplied by the retry count plus one and capped by the two MAX values
     * below.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_CONNECT_TIMEOUT = 40000;
    private static final int MAX_READ_TIMEOUT = 40000;
    private static final String USER_AGENT = "UA";
    private static final String TB_UA = "UA";
    private static final String acceptEncoding = "gzip";

    /**
     * 封装定制的请求参数相关信息
     */
    private ParcelableRequest request;
    /**
     * Holds whatever DnsMgr.getDnsUrl returns for origUrl; it is the same object as origUrl when
     * no replacement is made.
     */
    private URL ipUrl;
    /**
     * The request URL with the encoded params appended; stays null if the request has no URL or
     * building the URL fails.
     */
    private URL origUrl = null;

    /**
     * Host comes from origUrl and is set only in initUrl, while hostIp and port may be overwritten
     * by the DNS step.
     */
    private String host;
    private String hostIp;
    private int port;
    
    private ProtocolVersion protocolVersion;
    private List<Header> heads;

    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier verifier;
    
    /**
     * Upper bound on retries; getRetryTime takes the smaller of this and the request's own retry
     * time.
     */
    private int MaxRetryTimes = 3;
    private int mCurrentRetryTimes = 0;
    private int mCurrentRedirectTimes = 0;
    private String command;
    /**
     * Set when the DNS step returns a different URL, so getHeaders swaps any Host header for the
     * original host name; nothing in this class sets it back to false.
     */
    private boolean isNeedSetHost = false;
    
    /**
     * Grows with every writeToStream call and is not reset here.
     */
    private int postLen; //post 传输的字节数
    
    private boolean isIpRequest = false;

    /**
     * protocol_1_1.
     */
    public static final ProtocolVersion PROTOCOL_AUTO = new ProtocolVersion("HTTP", 1, 1);

    /**
     * Same object as PROTOCOL_AUTO, so both select HTTP in getConnType.
     */
    public static final ProtocolVersion PROTOCOL_HTTP_1_1 = PROTOCOL_AUTO;

    /**
     * protocol_SPDY_3.
     */
    public static final ProtocolVersion PROTOCOL_SPDY_3 = new ProtocolVersion("SPDY", 3, 2);

    /**
     * Its protocol name is not HTTP, so getConnType treats it as SPDY.
     */
    public static final ProtocolVersion PROTOCOL_QUIC_12 = new ProtocolVersion("QUIC", 12, 12);

    /**
     * Both fields must be assigned before initUrl, because the DNS step reads the connection type
     * from protocolVersion and the SSL mode from request.
     */
    public RequestConfig(ParcelableRequest request, ProtocolVersion protocolVersion) {
        this.request = request;
        this.protocolVersion = protocolVersion;
        initUrl();
    }

    /**
     * Swaps the request only; origUrl, ipUrl, host and port keep the values built from the earlier
     * request.
     */
    public void setRequest(ParcelableRequest request) {
        this.request = request;
    }

    /**
     * Example: a request asking for 5 retries gets 3, one asking for 1 gets 1, and no request
     * gives 0.
     */
    private int getRetryTime() {
        int retryTime = 0;
        
        if(request != null) {
            retryTime = request.getRetryTime() < MaxRetryTimes ? request.getRetryTime() : MaxRetryTimes;
        }
        return retryTime;
    }
    
    public int getCurrentRedirectTimes() {
        return mCurrentRedirectTimes;
    }
    
    public void setCurrentRedirectTimes(int currentRedirectTimes) {
        mCurrentRedirectTimes = currentRedirectTimes;
    }
    
    public int getMaxRetryTimes() {
        return MaxRetryTimes;
    }

    /**
     * Example: retry 0 gives 10000, retry 1 gives 20000, retry 3 gives 40000, and retry 4 would
     * give 50000, which is capped to 40000.
     */
    public int getConnectTimeout() {
        int time = CONNECT_TIMEOUT * (mCurrentRetryTimes + 1);
        return time < MAX_CONNECT_TIMEOUT ? time : MAX_CONNECT_TIMEOUT;
    }
    
    /**
     * Reaches the cap at the first retry: 20000, then 40000 for every later retry.
     */
    public int getReadTimeout() {
        int time = READ_TIMEOUT * (mCurrentRetryTimes + 1);
        return time < MAX_READ_TIMEOUT ? time : MAX_READ_TIMEOUT;
    }
    
    /**
     * True while the retries done are fewer than getRetryTime; with no request that bound is 0, so
     * it is never true.
     */
    public boolean isNeedRetry() {
        return getCurrentRetryTimes() < getRetryTime();
    }
    
    /**
     * Prefers the value XState holds under "ua" and falls back to the fixed constant when that
     * value is blank.
     */
    public String getUserAgent() {
        String user_agent = XState.getValue("ua");
        return   StringUtils.isNotBlank(user_agent) ?  user_agent : USER_AGENT;
    }

    public String getTbUa() {
        return  TB_UA;
    }

    public String getAcceptencoding() {
        return acceptEncoding;
    }

    public String getCharset() {
        String charset = null;
        if (request != null) {
            charset = request.getCharset();
        }
        return charset == null ?  "utf-8" : charset;
    }

    /**
     * A null method becomes GET; any other is upper-cased, so "post" becomes "POST".
     */
    public String getMethod() {
        String method = null;
        if (request != null) {
            method = request.getMethod();
        }
        if(method == null) {
            method = "GET";
        }else {
            method = method.toUpperCase();
        }
        return  method;
    }

    public URL getIpUrl() {
        return ipUrl;
    }
    
    public URL getOrigUrl() {
        return origUrl;
    }
    
    /**
     * Re-runs the DNS step for the new URL, which can set isNeedSetHost, hostIp and port; the host
     * field itself is not updated.
     */
    public void setOrigUrl(URL url) {
        origUrl = url;
        ipUrl = replaceIpUrl(url);
    }

    /**
     * Replacement is decided by object identity. A different URL object, null included, marks this
     * as an IP request that needs a Host header, and hostIp and port are copied only from a
     * non-null result.
     */
    private URL replaceIpUrl(URL oldUrl) {
        boolean isSsl = SslMode.SSL_0_RTT.intValue() == getSslMode();
        URL newUrl = DnsMgr.getDnsUrl(oldUrl, getConnType(), isSsl);
        
        if(newUrl != oldUrl) {
            isNeedSetHost = true;
            isIpRequest = true;
            if(newUrl != null) {
                hostIp = newUrl.getHost();    
                setPort(newUrl.getPort());
            }
        }
        
        return newUrl;
    }

    /**
     * Builds origUrl from the request URL plus the encoded params, copies its host and port, then
     * derives ipUrl; with no request URL origUrl stays null and ipUrl is whatever DnsMgr returns
     * for null.
     */
    private void initUrl() {
        URL baseUrl = null;
        if (request != null) {
            baseUrl = request.getURL();
        }
        if (baseUrl != null) {
            String urlStr = baseUrl.toString();
            String queryStr = getQueryStr(request);
            try {
                int index = urlStr.indexOf("?");
                // A query string is joined with "?" when the URL has none, and with "&" when the
                // URL already has one. A null query leaves the URL unchanged.
                if (index == -1 && queryStr != null) {
                    urlStr = urlStr + "?";
                } else if (queryStr != null && queryStr.length() > 0) {
                    urlStr = urlStr + "&";
                }
                if (queryStr != null) {
                    origUrl = new URL(urlStr + queryStr);
                } else {
                    origUrl = new URL(urlStr);
                }
            } catch (Exception e) {
                // A malformed result leaves origUrl null, so the host and port steps below are
                // skipped.
                TBSdkLog.e(TAG, "initUrl - new URL error.", e);
            }
        }
        if (null != origUrl) {
            setHost(origUrl.getHost());
            setPort(origUrl.getPort());
        }

        TBSdkLog.d(TAG, "origUrl=" + origUrl);
        ipUrl = replaceIpUrl(origUrl);
    }

    /**
     * Returns "" for a null request and null when the request has no param list; otherwise it
     * returns key=value pairs joined by "&", with each side encoded using getCharset().
     */
    private String getQueryStr(ParcelableRequest request) {
        List<Param> params = null;

        if (request == null) {
            return "";
        } 

        params = request.getParams();
        StringBuilder builder = null;
        if (params != null) {
            builder = new StringBuilder();
            if (params != null && params.size() > 0) {
                boolean isNeedAppendAnd = false;
                for (int i = 0; i < params.size(); i++) {
                    if (isNeedAppendAnd) {
                        builder.append("&");
                    }
                    isNeedAppendAnd = true;
                    try {
                        // A pair that fails to encode is logged and dropped, but its "&" has
                        // already been appended.
                        String key = URLEncoder.encode(params.get(i).getKey(), getCharset());
                        // The value becomes text by string concatenation, so a null value is sent
                        // as the text null.
                        Object value = URLEncoder.encode(params.get(i).getValue() + "",
                                getCharset());
                        builder.append(key).append("=").append(value);
                    } catch (Exception e) {
                        TBSdkLog.e(TAG, "getQueryStr URLEncoder error ", e);
                    }
                }
            }
            return builder.toString();
        }
        return  null;
    }

    public boolean getFollowRedirects() {
        boolean isRedirects = false;
        if (request != null) {
            isRedirects = request.getFollowRedirects();
        }
        return isRedirects;
    }

    /**
     * Returns the request's header list when it has one, otherwise the list kept from an earlier
     * call or a new empty list, after rewriting that list in place.
     */
    public List<Header> getHeaders() {
        boolean hasUA = true;
        
        if(request != null && request.getHeaders()!=null){
            heads = request.getHeaders();
        }
        
        String cookie = null;
        /** 取值期间，有其它线程过来，可能heads也会发生变更修改**/
        synchronized (this) {
            if (heads == null) {
                heads = new ArrayList<Header>();
            }
        }
        
        try{
            // Reads any cookie the Android WebView cookie store holds for origUrl; a failure,
            // including a null origUrl, is logged and leaves cookie null.
            cookie = CookieManager.getInstance().getCookie(origUrl.toString());
        }catch(Throwable e){
            TBSdkLog.e(TAG, "get cookie error.", e);
        }
        
        try{
            Iterator<Header> iterator = null;
            
            // Locks the list itself so this remove-then-add sequence does not interleave with
            // another caller editing the same list.
            synchronized (heads) {
                // hasUA is always true here, so the scan always runs and every User-Agent header
                // is removed.
                if (hasUA || isNeedSetHost || cookie != null) {
                    iterator = heads.iterator();
                    Header header = null;
                    while (iterator.hasNext()) {
                        header = iterator.next();
                        if (header == null) {
                            continue;
                        }
                        // Old Host headers are removed only when a new one will be added, and old
                        // Cookie headers only when a cookie from the store replaces them.
                        if (isNeedSetHost && ("host"
                                .equalsIgnoreCase(header.getName()) 
                                || ":host"
                                    .equalsIgnoreCase(header.getName()))) {
                            TBSdkLog.i(TAG, "header:" + header);
                            iterator.remove();
                        }else if(cookie != null && "cookie".equalsIgnoreCase(header.getName())) {
                            iterator.remove();
                        } else if (hasUA && "User-Agent"
                                                .equalsIgnoreCase(header.getName())) {
                            iterator.remove();
                        }
    
                    }
                    // SPDY uses the lower-case pseudo-header name ":host" and plain HTTP uses
                    // "Host"; both carry the host of origUrl, not the IP.
                    if (isNeedSetHost) {
                        if(ConnTypeEnum.SPDY == getConnType()){
                            heads.add(new BasicHeader(":host", getOrigUrl().getHost()));
                        }else{
                            heads.add(new BasicHeader("Host", getOrigUrl().getHost()));
                        }
                    }
                    if(cookie != null) {
                        BasicHeader cookieHeader = new BasicHeader("Cookie", cookie);
                        heads.add(cookieHeader);
                    }
                }
                // User-Agent is added back only for SPDY, so on HTTP the returned list carries
                // none.
                if (ConnTypeEnum.SPDY == getConnType()) {
                    heads.add(new BasicHeader("User-Agent", getUserAgent()));
                }
            }
        }catch(Throwable e){
            // Errors while editing the list are reported as a statistics event, and the list is
            // returned in whatever state it reached.
            UTAdapterUtil.commit("Page_Net_Exception",
                    StatisticsUtil.EVENT_ID_EXCEPTION_COMMON,
                    StatisticsUtil.TYPE_REMOVE_HEAD_EXCEPTION,
                    "",
                    this.getHost(),
                    StatisticsUtil.getStackMap("remove head method exception.", e));
        }
        
        return heads;
    }
    
    /**
     * Fixed at 3, whatever the request says.
     */
    public int getMaxRedirectTime() {
        return 3;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        this.verifier = verifier;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return verifier;
    }

    public void setCurrentRetryTimes(int mCurrentRetryTimes) {
        this.mCurrentRetryTimes = mCurrentRetryTimes;
    }
    
    public int getCurrentRetryTimes() {
        return mCurrentRetryTimes;
    }

    public ParcelableRequest getRequest() {
        return request;
    }

    public ParcelableBodyHandler getBodyHandler() {
        if(request != null) {
            return request.getBodyHandler();
        }
        return null;
    }
    
    /**
     * Any protocol name other than HTTP, such as SPDY or QUIC, maps to SPDY.
     */
    public ConnTypeEnum getConnType() {
        if ("HTTP".equalsIgnoreCase(getProtocolVersion().getProtocol())) {
            return ConnTypeEnum.HTTP;
        } else {
            return ConnTypeEnum.SPDY;
        }
    }

    /**
     * A null version is replaced by PROTOCOL_AUTO and kept, so later calls see HTTP 1.1.
     */
    public ProtocolVersion getProtocolVersion() {
        if (protocolVersion == null) {
            protocolVersion = PROTOCOL_AUTO;
        }
        return protocolVersion;
    }

    public String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    public String getHostIp() {
        return  hostIp;
    }

    /**
     * java.net.URL reports -1 when the URL has no explicit port; this method turns that into an
     * empty string, while getIntPort returns -1 unchanged.
     */
    public String getPort() {
        return  (port == -1 ? "" : Integer.toString(port));
    }

    public int getIntPort() {
        return  port;
    }

    private void setPort(int port) {
        this.port = port;
    }

    public void setCommand(String command) {
        this.command = command;
    }
    
    public String getCommand() {
        return command;
    }
    
    /**
     * Buffers the whole body in memory; returns null when there is no body handler or reading
     * throws.
     */
    public byte[] getRequestBody() {
        ParcelableBodyHandler handler = getBodyHandler();
        if(handler != null) {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            byte[] ret = null;
            try {
                writeToStream(handler, ostream);
                ret = ostream.toByteArray();
            }catch(Exception e) {
                // the body stays null when it cannot be read
            }finally {
                try {
                    ostream.close();
                }catch(IOException e) {
                    
                }
            }
            return ret;
        }
        return null;
    }
    
    /**
     * Streams the body straight to outStream; errors are logged and not rethrown.
     */
    public void postData(OutputStream outStream) {
        if(outStream == null) {
            return;
        }
        
        ParcelableBodyHandler handler = getBodyHandler();
        if (handler != null) {
            try {
                writeToStream(handler, outStream);
            } catch (Exception e) {
                TBSdkLog.e(TAG, "writeToStream() error", e);
            }
        }
    }

    /**
     * Pulls the body in chunks of up to 1024 bytes until the handler reports completion, writing
     * the count each read returns and adding it to postLen.
     */
    private void writeToStream(ParcelableBodyHandler handler,
            OutputStream outStream) throws RemoteException, IOException {
        if (handler != null && outStream != null) {
            while (!handler.isCompleted()) {
                byte[] buffer = new byte[1024];
                int len = handler.read(buffer);
                outStream.write(buffer, 0, len);
                postLen += len;
            }
        }
    }
    
    /**
     * Wraps the request's SSL callback in a new SslCertcbImpl on each call; returns null when
     * there is no request or no callback.
     */
    public SslCertcb getSslContext() {
        if (request == null) {
            TBSdkLog.d(TAG, "[The ParcelableRequest is null.]");
            return null;
        }

        if (request.getParcelableSslCallback() == null) {
            TBSdkLog.d(TAG, "[The ParcelableSslCallback is null.]");
            return null;
        }
        
        return new SslCertcbImpl(request.getParcelableSslCallback());
    }
    
    /**
     * Falls back to SSL_NOT_ENCRYPT when there is no request, no callback, or the remote call
     * throws; replaceIpUrl compares this value against SSL_0_RTT.
     */
    public int getSslMode() {
        int sslMode = SslMode.SSL_NOT_ENCRYPT.intValue();
        if (request == null) {
            TBSdkLog.d(TAG, "[The ParcelableRequest is null.]");
            return sslMode;
        }

        if (request.getParcelableSslCallback() == null) {
            TBSdkLog.d(TAG, "[The ParcelableSslCallback is null.]");
            return sslMode;
        }
        
        try {
            sslMode = request.getParcelableSslCallback().getSslMode();
        }catch(Throwable e) {
            TBSdkLog.e(TAG, "[call ParcelableSslCallback.sslMode() error.]", e);
        }
        return sslMode;
    }
    
    public ParcelablePersistentRetryHandler getRetryCallBack() {
        return request.getRetryCallback();

    }
    
    public long getHeartInterval() {
        return request.getHeartBeatInterval();
    }
    
    /**
     * Total bytes passed through writeToStream by this object.
     */
    public long getPostSize() {
        return postLen;
    }
    
    /**
     * Setting the count back to 0 also returns both timeouts to their base values.
     */
    public void resetRetryTime() {
        mCurrentRetryTimes = 0;
    }
    
    /**
     * Set true by the DNS step when a replacement URL is used; setIpRequest lets callers override
     * it.
     */
    public boolean isIpRequest() {
        return isIpRequest;
    }

    public void setIpRequest(boolean isIpRequest) {
        this.isIpRequest = isIpRequest;
    }
    
}
