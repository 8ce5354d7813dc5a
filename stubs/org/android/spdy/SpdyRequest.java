/* Stand-in for the native SPDY client library: one request (URL, method, headers). */
package org.android.spdy;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpdyRequest {
    final URL url;
    final String method;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public SpdyRequest(URL url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }
}
