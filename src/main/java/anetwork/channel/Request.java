package anetwork.channel;

import anetwork.channel.persistent.IRetryCallback;
import anetwork.channel.ssl.ISslCallback;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;

/**
 * 网络请求接口对象 {@link Network#asyncSend(Request, Object, android.os.Handler, NetworkListener)},
 * {@link Network#syncSend(Request, Object)} 接受请求对象，由使用者进行初始化.
 *
 */
public interface Request {

    /**
     * 获取请求的{@link URI}.
     *
     * @return {@link URI}
     * @deprecated Use {@link #getURL()} instead.
     */
    @Deprecated
    public URI getURI();

    /**
     * 设置请求的{@link URI}.
     *
     * @param uri {@link URI}
     * @deprecated
     */
    @Deprecated
    public void setUri(URI uri);

    /**
     * 返回请求的{@link URL}.
     *
     * @return {@link URL}
     */
    public URL getURL();

    /**
     * Gets the flag that tells the stack whether to handle 3xx redirects.
     *
     * @return true if 3xx redirects should automatically be handled. False otherwise.
     */
    public boolean getFollowRedirects();

    /**
     * Sets the flag that tells the stack whether to handle 3xx redirects.
     *
     * @param followRedirects Whether automatic handling of 3xx response codes should be done.
     */
    public void setFollowRedirects(boolean followRedirects);

    /**
     * 返回请求携带的Http头部参数.
     *
     * @return 请求的Http头部参数列表 {@link org.apache.http.Header}
     */
    public List<Header> getHeaders();


    /**
     * 设置请求携带的Http头部参数.
     *
     * @param headers Http头部参数列表 {@link org.apache.http.Header}
     */
    public void setHeaders(List<Header> headers);

    /**
     * 添加请求携带的Http头部参数.
     *
     * @param key Http头部参数名
     * @param value Http头部参数值
     */
    public void addHeader(String key, String value);

    /**
     * 移除请求携带的Http头部参数.
     *
     * @param header Http头部参数 目前只有Key/Value
     */
    public void removeHeader(Header header);

    /**
     * 设置请求携带的Http头部参数
     *
     * @param header
     */
    public void setHeader(Header header);


    /**
     * 返回目前持有的同类Http头部参数.
     *
     * @param name Http头部参数名 目前只有Key/Value
     * @return 同类Http头部参数列表
     */
    public Header[] getHeaders(String name);

    /**
     * Returns the request method type.
     *
     * @return A request method type. <code>GET</code> or <code>POST</code>
     */
    public String getMethod();

    /**
     * Sets the request method type.
     *
     * @param method A request method type. <code>GET</code> or <code>POST</code>
     */
    public void setMethod(String method);

    /**
     * Returns the maximum number of retries.
     *
     * @return A maximum number of retries.
     */
    public int getRetryTime();

    /**
     * Indicates the maximum number of retries.
     *
     * @param retryTime A maximum number of retries.
     */
    public void setRetryTime(int retryTime);

    /**
     * 返回BODY参数键值对列表.
     *
     * @return Body参数键值对列表
     */
    public List<Param> getParams();

    /**
     * 设置BODY参数键值对列表.
     *
     * @param params Body参数键值对列表
     */
    public void setParams(List<Param> params);

    /**
     * Returns the encoded parameter charset.
     *
     * @return A charset of encoded parameters.
     */
    public String getCharset();

    /**
     * Sets the encoded parameter charset.
     *
     * @param charset A charset of encoded parameters.
     */
    public void setCharset(String charset);

    /**
     * Returns the Http protocol version.
     *
     * @return A Http protocol version.
     */
    public ProtocolVersion getProtocolVersion();

    /**
     * Sets the Http protocol version.
     *
     * @param protocolVersion A Http protocol version.
     */
    public void setProtocolVersion(ProtocolVersion protocolVersion);

    /**
     * Returns the request body handler.
     *
     * @return A request body handler.
     */
    public IBodyHandler getBodyHandler();

    /**
     * Sets the request body handler.
     *
     * @param bodyHandler A request body handler.
     */
    public void setBodyHandler(IBodyHandler bodyHandler);

    /**
     * Sets the request ssl callback.
     *
     * @param sslCallback A request ssl callback.
     */
    public void setSslCallback(ISslCallback sslCallback);

    /**
     * Returns the request ssl callback.
     *
     * @return A request ssl callback.
     */
    public ISslCallback getSslCallback();

    /**
     * Heartbeat interval for the persistent link this request sets up through
     * Network.initPersistentLink. The unit is left to the implementation.
     */
    public long getHeartInterval();

    /**
     * 获取长链接重试回调
     *
     * @return
     */
    public IRetryCallback getRetryCallback();

}
