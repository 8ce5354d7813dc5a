/*
 * Runs one HTTP exchange over HttpURLConnection and packs the outcome into a Result instead of
 * throwing. connect picks the IP-based or original URL and builds the connection through
 * getConnection, which sets the SSL factory for https, the timeouts, the headers and the method.
 * It then sends any POST body and reads the status and headers, storing Set-cookie values into the
 * WebView cookie store. Finally it either records a redirect target in the config or reads the
 * body, which may be gzip, reporting each chunk to the Repeater and each stage to Statistics. The
 * caller decides whether to call connect again with the updated config.
 */
package anetwork.channel.http;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.dns.DnsMgr;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Result;
import anetwork.channel.https.SSLTunnelSocketFactory;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 网络链接获取类
 */
@SuppressWarnings("deprecation")
public class ConnectionHelper {

    private static final String TAG = "ANet.ConnectionHelper";
    /**
     * Header names are compared ignoring case in storeCookies, so this also matches the usual
     * Set-Cookie spelling.
     */
    private static final String VERSION_ZERO_HEADER  = "Set-cookie";
    private static final String VERSION_ONE_HEADER  = "Set-cookie2";
    /**
     * Compared ignoring case, so any casing of the method name selects the body-writing path and
     * the doOutput setup.
     */
    private static final String POST = "POST";

    /**
     * Case-insensitive substring test on the host. A blank host gives false, and any host
     * containing the fixed substring gives true, even with extra labels around it.
     */
    @SuppressLint("DefaultLocale")
	private static boolean isMtopHost(String host) {
        if (StringUtils.isBlank(host)) {
            return false;
        }
        // host含有api.m.taobao.com认为是mtop域名发起请求
        if (host.toLowerCase().contains("api.m.taobao.com")) {
            return true;
        }
        return false;
    }

    /**
     * 执行网络请求
     * 
     * @param config 发送请求参数
     * @param forward 请求转发器
     * @param statistcs 监控类
     * @return 请求响应内容封装类
     */
    public static Result connect(RequestConfig config, Repeater forward, Statistics statistcs) {
        // responseCode stays 0 until the server answers or an error code is set. The catch blocks
        // only substitute the network error code while it is still 0, so a status that was already
        // read survives a later failure.
        int responseCode = 0;
        Map<String, List<String>> heads = null;
        // 记录响应报文
        byte[] out = null;
        // Set on the 500 fallback and on either timeout, and handed back through the Result.
        // HttpTask decides whether to repeat.
        boolean isNeedRetry = false;
        Result result = new Result();
        URL url = null;
        // The IP URL is used only when the config asks for an IP request and the host passes
        // isMtopHost or DnsMgr.isDomainHack. Otherwise the flag is cleared, so the 500 fallback
        // below never reports a host IP for a request that did not use one.
        if (config.isIpRequest() && (isMtopHost(config.getHost()) || DnsMgr.isDomainHack(config.getHost()))) {
            url = config.getIpUrl();
        } else {
            url = config.getOrigUrl();
            config.setIpRequest(false);
        }
        TBSdkLog.i(TAG, "REQUEST_URL:" + url);

        // This loop never repeats, because every path ends in break. It only gives the early
        // checks a block they can leave with break.
        do {
            // A null URL ends the call with API_URL_ERROR before any Statistics callback and
            // without asking for a retry.
            if (url == null) {
                responseCode = NetworkErrorConstant.API_URL_ERROR;
                break;
            }
            // With no network the call fails fast with API_NETWORK_ERROR, and isNeedRetry stays
            // false.
            if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
                responseCode = NetworkErrorConstant.API_NETWORK_ERROR;
                break;
            }
            HttpURLConnection conn = null;
            try {
                // Statistics sees the stages in order: started, dnsed once the connection object
                // exists, connected, posted, response code, then the data callbacks from
                // readResponseContent.
                statistcs.onStarted();
                conn = (HttpURLConnection) getConnection(config, url);
                if (conn != null) {
                    statistcs.onDnsed();
                    conn.connect();
                    statistcs.onConnected();
                    // 提交数据
                    postData(conn, config);
                    statistcs.onPosted();
                    // 获取服务端返回数据
                    responseCode = conn.getResponseCode();
                    // 降级处理
                    if (responseCode == 500 && config.isIpRequest()) {
                        config.setIpRequest(false);
                        DnsMgr.setErrorHostIp(config.getHost(), config.getHostIp());
                        isNeedRetry = true;
                    }
                    // 读取响应头
                    heads = readResponseHeads(conn);
                    statistcs.onResponseCode(responseCode, heads);
                    forward.onResponseCode(responseCode, heads);
                    TBSdkLog.i(TAG, "url:" + url + " response code:" + responseCode + " response header:" + heads + "");
                    // 检测是否需要重定向
                    if (checkNeedRedirect(responseCode) && config.getFollowRedirects()) {
                        // 对于3xx进行重定向
                        String location = conn.getHeaderField("Location");
                        TBSdkLog.i(TAG, "location: " + location);
                        if (location != null) {
                            URL u = null;
                            if (location.startsWith("http")) {
                                u = new URL(location);
                            } else {
                                // 相对路径
                                u = new URL(url, location);
                            }
                            // 更新URL
                            config.setOrigUrl(u);
                            // The new target travels only through the config. HttpTask reacts to
                            // this flag by calling connect again with the same config.
                            result.setNeedRedirect(true);
                        }
                    } else {
                        try {
                            out = readResponseContent(conn, forward, statistcs);
                        } catch (IOException e) {
                            // 读取内容失败,请求以-4结束. An error status, whose body
                            // getInputStream refuses, keeps its code.
                            if (responseCode < 400) {
                                responseCode = NetworkErrorConstant.API_READ_RESPONSE_ERROR;
                            }
                            throw e;
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // 响应报文超时
                isNeedRetry = true;
                // A timeout after the status was read, for example while reading the body, keeps
                // that status but still asks for a retry.
                if (responseCode == 0) {
                    responseCode = NetworkErrorConstant.API_NETWORK_ERROR;
                }
                statistcs.onSocketTimeout(url);
                TBSdkLog.e(TAG, "SocketTimeout url=" + url, e);
                break;
            } catch (ConnectTimeoutException e) {
                // 连接超时
                isNeedRetry = true;
                if (responseCode == 0) {
                    responseCode = NetworkErrorConstant.API_NETWORK_ERROR;
                }
                statistcs.onConnectTimeout(url);
                TBSdkLog.e(TAG, "ConnectTimeout url=" + url, e);
                break;
            } catch (Exception e) {
                // 其他异常
                if (responseCode == 0) {
                    responseCode = NetworkErrorConstant.API_NETWORK_ERROR;
                }
                // Other failures are not retried. These include a malformed Location and body read
                // errors rethrown above.
                statistcs.onException(e.toString());
                TBSdkLog.e(TAG, "Exception occur url=" + url, e);
                break;
            } finally {
                // disconnect runs on every path, including redirects. Its own failure is only
                // logged, so it cannot replace the result.
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "http disconnect Exception.", e);
                }
            }
            break;
        } while (true);
        // out is non-null only after a full body read, and heads stays null when the failure came
        // before the headers.
        result.setHttpCode(responseCode);
        result.setOut(out);
        result.setNeedRetry(isNeedRetry);
        result.setHeader(heads);

        return result;
    }

    /**
     * True only for 300–399 except 304. For example, 302 gives true, while 304 and 200 give false.
     */
    private static boolean checkNeedRedirect(int responseCode) {
        boolean isRedirect = false;
        if (responseCode >= 300 && responseCode < 400) {
            if (responseCode != 304) {
                isRedirect = true;
            }
        }
        return isRedirect;
    }

    /**
     * Writes the body only for POST, through config.postData on the connection's output stream.
     * Any failure is printed and swallowed, so connect still goes on to read the response code.
     * The stream is flushed and closed whenever it was opened.
     */
    private static void postData(HttpURLConnection conn, RequestConfig config) {
        TBSdkLog.i(TAG, "[postData]");
        String method = config.getMethod();
        if (POST.equalsIgnoreCase(method)) {
            OutputStream oStream = null;
            try {
                oStream = conn.getOutputStream();
                config.postData(oStream);
                TBSdkLog.d(TAG, "isCompleted=" + true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (oStream != null) {
                    try {
                        oStream.flush();
                        oStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the whole body as bytes, or null when no stream is available. A
     * FileNotFoundException from getInputStream falls back to getErrorStream, and other
     * IOExceptions propagate to connect.
     */
    private static byte[] readResponseContent(HttpURLConnection conn, Repeater forward, Statistics statistcs)
            throws IOException {
        byte[] out = null;
        InputStream tmp = null;
        try {
            tmp = conn.getInputStream();
        } catch (FileNotFoundException e) {
            try {
                tmp = conn.getErrorStream();
            } catch (Exception e2) {
                TBSdkLog.e(TAG, "getErrorStream error", e);
            }

            TBSdkLog.e(TAG, "getInputStream error", e);
        }

        // Returning here skips onDataFinished, so Statistics gets no data-finished callback when
        // the error stream is absent.
        if (tmp == null) {
            return null;
        }

        String contentEncode = conn.getContentEncoding();
        GZIPInputStream gzipInput = null;
        DataInputStream iStream;
        // Only an exact, case-sensitive "gzip" is unwrapped. Any other value, including "GZIP",
        // passes through raw.
        if ((contentEncode != null) && ("gzip".compareTo(contentEncode) == 0)) {
            gzipInput = new GZIPInputStream(tmp);
            iStream = new DataInputStream(gzipInput);
        } else {
            iStream = new DataInputStream(tmp);
        }

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        // Content length is -1 when the server sends none. Listeners see that value.
        int total = conn.getContentLength();
        boolean isFirst = true;
        int index = 0;
        int len = 0;
        byte[] b = new byte[2048];
        ByteArrayOutputStream currentByteStream = null;
        try {
            // Each read fills at most 2048 bytes, which go into the full buffer and into a fresh
            // per-chunk copy for the Repeater, with index counting chunks from 1. If reads return
            // full buffers, a 5000-byte body gives lengths 2048, 2048 and 904 with the same total.
            // With gzip, total is the compressed length while len counts decompressed bytes, so
            // the lengths can add up to more than total.
            while ((len = iStream.read(b, 0, b.length)) != -1) {
                currentByteStream = new ByteArrayOutputStream();
                bytestream.write(b, 0, len);
                currentByteStream.write(b, 0, len);

                // Fires once, on the first chunk.
                if (isFirst) {
                    statistcs.onDataFirstReceiveed();
                    isFirst = false;
                }

                index++;
                forward.onDataReceiveSize(index, len, total, currentByteStream.toByteArray());

                currentByteStream.close();
            }

            // out is set only after a full read. A read error drops the partial data, skips
            // onDataFinished and reaches the caller once the streams are closed.
            out = bytestream.toByteArray();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "readResponseContent error", e);
            throw e;
        } finally {
            // Streams are closed wrappers first. Closing a wrapper also closes the stream beneath
            // it, so the later closes act on streams that are already closed. An IOException from
            // a close here reaches connect and replaces any read exception.
            if(currentByteStream != null) {
                currentByteStream.close();
                currentByteStream = null;
            }

            if (iStream != null) {
                iStream.close();
                iStream = null;
            }

            if (gzipInput != null) {
                gzipInput.close();
                gzipInput = null;
            }

            if (tmp != null) {
                tmp.close();
                tmp = null;
            }
        }
        // Reports the decompressed body length and is reached only after a full read.
        statistcs.onDataFinished((out == null ? 0L : out.length));
        return out;
    }

    /**
     * Returns the connection's header map after handing it to storeCookies with the connection's
     * URL. Because the connection does not follow redirects, that is the URL that was requested,
     * so cookies are stored against it.
     */
    public static Map<String, List<String>> readResponseHeads(HttpURLConnection conn) throws URISyntaxException {
        Map<String, List<String>> heads = conn.getHeaderFields();
        TBSdkLog.i(TAG, "[readResponseHeads]" + conn.getURL().toString() + " header" + heads);
        storeCookies(conn.getURL().toString(), heads);
        return heads;
    }

    /**
     * 将Cookie存入WebKit系统
     * @param url 要存储的CookieURL
     * @param heads 返回头
     */
    public static void storeCookies(String url, Map<String, List<String>> heads) {
        // Each value of a Set-cookie or Set-cookie2 header, in any case, is parsed by
        // HttpCookie.parse, which may yield several cookies. Each cookie is written in its
        // toString form to the WebView CookieManager for this url. A value that fails to parse is
        // logged and skipped without affecting the rest. A null url or heads stores nothing.
        if (url == null || heads == null) {
            return;
        }

        try {
            for (Map.Entry<String, List<String>> entry : heads.entrySet()) {
                String key = entry.getKey();
                if (key != null && (key.equalsIgnoreCase(VERSION_ZERO_HEADER) || key.equalsIgnoreCase(VERSION_ONE_HEADER))) {
                    List<String> cookieStrs = entry.getValue();
                    for (String cookieStr : cookieStrs) {
                        try {
                            List<HttpCookie> cookies = HttpCookie.parse(cookieStr);
                            for (HttpCookie cookie : cookies) {
                                TBSdkLog.d(TAG, "store cookie:" + cookie.toString());
                                CookieManager.getInstance().setCookie(url, cookie.toString());
                            }
                        } catch (Exception e) {
                            TBSdkLog.e(TAG, "store cookies error", e);
                        }
                    }

                    // Requested once per matching header name, after all of its values have been
                    // set.
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the connection without connecting, and the cast expects an http or https URL. For
     * https the SSL factory is set first, then the timeouts, headers and method. Calling connect()
     * is left to the caller.
     */
    public static URLConnection getConnection(RequestConfig config, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String protocl = url.getProtocol();
        if ("https".equalsIgnoreCase(protocl)) {
            supportHttps(conn, config);
        }
        setConnectionProp(conn, config);
        return conn;
    }

    /**
     * 设置https支持
     */
    private static void supportHttps(HttpURLConnection conn, RequestConfig config) {
        // Below Froyo the connection keeps the platform's default socket factory.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            TBSdkLog.i(TAG, "Froyo \u4ee5\u4e0b\u7248\u672c\u4e0d\u652f\u6301https");
            return;
        }

        HttpsURLConnection connection = (HttpsURLConnection) conn;
        // 证书过滤
        SSLSocketFactory factory = config.getSSLSocketFactory();
        // A factory from the config takes precedence, and then neither the fresh TLS context nor
        // the proxy tunnel is used.
        if (factory != null) {
            connection.setSSLSocketFactory(factory);
            return;
        }
        SSLSocketFactory defaultfactory = null;
        // Builds a TLS context with the default key and trust managers. On failure defaultfactory
        // stays null, and the error is logged and reported through UTAdapterUtil.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());
            defaultfactory = sc.getSocketFactory();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[https]: supportHttps - https certificate error.", e);
            UTAdapterUtil.commit("Page_Net_Exception",StatisticsUtil.EVENT_ID_EXCEPTION_COMMON,StatisticsUtil.TYPE_HTTPS_EXCEPTION,"",config.getHost(), 
            		StatisticsUtil.getStackMap("[https]: https certificate error.", e));
        }

        SSLTunnelSocketFactory tunnelFactory = null;
        HttpHost proxy = NetworkStatusHelper.getHttpsProxyInfo();
        // With an https proxy from NetworkStatusHelper, the default factory is wrapped in a tunnel
        // to the proxy's host and port, using the request's user agent. Without a proxy the
        // default factory is set directly.
        if (proxy != null) {
            tunnelFactory = new SSLTunnelSocketFactory(proxy.getHostName(), proxy.getPort(), defaultfactory, config.getUserAgent());
        }

        if (tunnelFactory != null) {
            connection.setSSLSocketFactory(tunnelFactory);
        } else {
            connection.setSSLSocketFactory(defaultfactory);
        }
    }

    protected void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Everything here must happen before connect(). The config's own headers are applied last, and
     * setRequestProperty replaces an existing value, so they can override Host, User-Agent, TB-UA,
     * Accept-Encoding and Connection.
     */
    private static void setConnectionProp(HttpURLConnection conn, RequestConfig config) {
        if (conn != null) {
            // 设置连接超时时间
            int connTimeOut = config.getConnectTimeout();
            conn.setConnectTimeout(connTimeOut);
            TBSdkLog.d(TAG, "set setConnectTimeout=" + connTimeOut);

            // 设置读响应超时时间
            int readTimeOut = config.getReadTimeout();
            conn.setReadTimeout(readTimeOut);
            TBSdkLog.d(TAG, "set setReadTimeout=" + readTimeOut);

            URL url = conn.getURL();
            String hostStr = null;
            if (url != null) {
                hostStr = url.getHost();
                int port = url.getPort();
                if (port != -1) {
                    hostStr += (":" + port);
                }
                conn.setRequestProperty("Host", hostStr);
            }
            conn.setRequestProperty("User-Agent", config.getUserAgent());
            conn.setRequestProperty("TB-UA", config.getTbUa());
            conn.setRequestProperty("Accept-Encoding", config.getAcceptencoding());
            conn.setRequestProperty("Connection", "keep-alive");

            List<Header> headers = config.getHeaders();
            if (headers != null && headers.size() > 0) {
                // Holds the list's monitor while copying, so code that locks the same list cannot
                // change it during the loop. Null entries are skipped.
                synchronized (headers) {
                    Header header = null;
                    for (int j = 0; j < headers.size(); ++j) {
                        header = headers.get(j);
                        if (header != null) {
                            conn.setRequestProperty(header.getName(), header.getValue());
                        }
                    }
                }
            }
            TBSdkLog.i(TAG, "REQUEST_HEADER:" + headers + "  url:" + url);
            // The connection never follows redirects itself. connect handles 3xx responses so that
            // Location can be resolved and HttpTask can count redirects.
            conn.setInstanceFollowRedirects(false);
            // An unsupported method name is only logged, and the connection keeps its default GET.
            try {
                conn.setRequestMethod(config.getMethod());
                TBSdkLog.i(TAG, "REQUEST_METHOD:" + config.getMethod());
            } catch (ProtocolException e) {
                TBSdkLog.e(TAG, "conn.setRequestMethod error.", e);
            }
            // Without doOutput, getOutputStream in postData would fail, and that failure is
            // swallowed there.
            if (POST.equalsIgnoreCase(config.getMethod())) {
                // 请求需要的属性设置
                conn.setDoOutput(true);
                // 响应需要的属性设置
                conn.setDoInput(true);
            }
            // Froyo 以下版本关闭 keep-alive
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                // This is a JVM-wide system property, so it affects every later HttpURLConnection
                // in the process, not just this one.
                System.setProperty("http.keepAlive", "false");
            }
        }
    }
}
