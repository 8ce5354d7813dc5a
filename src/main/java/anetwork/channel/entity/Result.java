/*
 * Mutable holder for one connection attempt: status code, body bytes, response headers, and
 * whether to retry or redirect. Nothing is set at construction, so until the setters run the code
 * is 0, both flags are false, and body and headers are null.
 */
package anetwork.channel.entity;

import java.util.List;
import java.util.Map;

/**
 * 一次Http连接的结果 {@link anetwork.channel.http.ConnectionHelper#connect}
 */
public class Result {

    private int httpCode;
    private byte[] out;
    private boolean needRetry;
    private Map<String, List<String>> header;
    private boolean needRedirect;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public byte[] getOut() {
        return out;
    }

    public void setOut(byte[] out) {
        this.out = out;
    }

    public boolean getNeedRetry() {
        return needRetry;
    }

    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, List<String>> header) {
        this.header = header;
    }

    public boolean isNeedRedirect() {
        return needRedirect;
    }

    public void setNeedRedirect(boolean needRedirect) {
        this.needRedirect = needRedirect;
    }
}
