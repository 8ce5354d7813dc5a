/*
 * Groups what one persistent link needs: its request config, the SPDY session of its main stream
 * and the listener for that stream's data. config and session are package-visible, so classes in
 * this package can read and set them directly, without accessors.
 */
package anetwork.channel.persistent;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.entity.RequestConfig;

import org.android.spdy.SpdySession;

/**
 * 一条长链接：请求配置、主流的session和主流数据的listener
 */
public class PersistentLinkWrapper {

    RequestConfig config;

    SpdySession session;

    private ParcelableNetworkListener listener;

    public RequestConfig getConfig() {
        return config;
    }

    public void setConfig(RequestConfig config) {
        this.config = config;
    }

    public ParcelableNetworkListener getListener() {
        return listener;
    }

    public void setListener(ParcelableNetworkListener listener) {
        this.listener = listener;
    }
}
