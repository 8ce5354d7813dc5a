/*
 * Request implementation for the tests. It keeps every property in a field, starts with an empty
 * header list and no other defaults, and parses the string URL at construction. post attaches a
 * body handler that serves a byte array in pieces sized by the reader's buffer. heartInterval and
 * retryCallback are public fields that tests set directly, since the class has only getters for
 * them.
 */
package anetwork.channel;

import anetwork.channel.persistent.IRetryCallback;
import anetwork.channel.ssl.ISslCallback;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;

/** The caller's Request, as a user of the library writes one. */
public class TestRequest implements Request {
    private URL url;
    private boolean followRedirects;
    private List<Header> headers = new ArrayList<Header>();
    private String method;
    private int retryTime;
    private List<Param> params;
    private String charset;
    private ProtocolVersion protocolVersion;
    private IBodyHandler bodyHandler;
    private ISslCallback sslCallback;
    public long heartInterval;
    public IRetryCallback retryCallback;

    public TestRequest(String url) {
        try {
            // A null url stays null. A malformed one fails at once as IllegalArgumentException, so
            // a bad URL shows up at construction rather than at send.
            this.url = url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A POST whose body handler hands out the given bytes. */
    public static TestRequest post(String url, final byte[] body) {
        TestRequest request = new TestRequest(url);
        request.setMethod("POST");
        request.setBodyHandler(new IBodyHandler() {
            // offset counts the body bytes already handed out and only grows, so the handler can
            // be read through only once.
            int offset;

            public boolean isCompleted() {
                // An empty body counts as completed before any read.
                return offset >= body.length;
            }

            public int read(byte[] buffer) {
                // Copies as much as fits. With a 10-byte body and a 4-byte buffer, reads return 4,
                // 4 and 2, isCompleted turns true after the third, and any further read returns 0.
                int n = Math.min(buffer.length, body.length - offset);
                System.arraycopy(body, offset, buffer, 0, n);
                offset += n;
                return n;
            }
        });
        return request;
    }

    public URI getURI() {
        try {
            // A URL that is not a valid URI gives null instead of an exception, and so does a null
            // url, because the NullPointerException is caught as well.
            return url.toURI();
        } catch (Exception e) {
            return null;
        }
    }

    public void setUri(URI uri) {
        try {
            // A relative uri makes toURL throw IllegalArgumentException, and an unknown scheme is
            // rethrown here as IllegalArgumentException.
            url = uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public URL getURL() {
        return url;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public void addHeader(String key, String value) {
        // Headers are appended, so adding the same name twice keeps both entries.
        headers.add(new BasicHeader(key, value));
    }

    public void removeHeader(Header header) {
        headers.remove(header);
    }

    public void setHeader(Header header) {
        headers.add(header);
    }

    public Header[] getHeaders(String name) {
        // Matches names regardless of case, so 'x-test' finds a header added as 'X-Test'. No match
        // gives an empty array, never null.
        List<Header> found = new ArrayList<Header>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                found.add(header);
            }
        }
        return found.toArray(new Header[0]);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public IBodyHandler getBodyHandler() {
        return bodyHandler;
    }

    public void setBodyHandler(IBodyHandler bodyHandler) {
        this.bodyHandler = bodyHandler;
    }

    public void setSslCallback(ISslCallback sslCallback) {
        this.sslCallback = sslCallback;
    }

    public ISslCallback getSslCallback() {
        return sslCallback;
    }

    public long getHeartInterval() {
        return heartInterval;
    }

    public IRetryCallback getRetryCallback() {
        return retryCallback;
    }
}
