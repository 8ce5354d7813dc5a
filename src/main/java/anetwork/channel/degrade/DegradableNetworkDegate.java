/*
 * Chooses, for each request, between an HTTP delegate and an ANetwork delegate used for SPDY,
 * asking DegradeHelper whether the URL must skip SPDY or SPDY-SSL. A SPDY send returns a
 * FutureResult and wraps the caller's callback in a DegradableListener. When that listener's
 * onDegrade fires, the ip and port are recorded in a degrade cache and the request is resent over
 * HTTP, and the HTTP future replaces the FutureResult's delegate. syncSend is asyncSend without a
 * callback plus a bounded wait, and the persistent-link calls go straight to the ANetwork
 * delegate.
 */
package anetwork.channel.degrade;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.URLUtil;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.anet.ANetworkDelegate;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.ssl.constant.SslMode;

import mtopsdk.common.util.TBSdkLog;

public class DegradableNetworkDegate extends RemoteNetwork.Stub {
    protected static final String TAG = "ANet.DegradableNetwork";

    int networkIndex = 0;

    /**
     * Slot 0 holds the HTTP delegate and slot 1 the ANetwork delegate, read through getHttpNetwork
     * and getANetwork.
     */
    RemoteNetwork.Stub[] networks = new RemoteNetwork.Stub[2];

    public DegradableNetworkDegate(Context context) {
        networks[0] = new HttpNetworkDelegate(context);
        networks[1] = new ANetworkDelegate(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) {
        ParcelableFuture future = asyncSend(request, null);
        try {
            // Waits up to 20000 ms. A null future or a failing get is logged and gives null.
            return future.get(20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener callback) {
        ParcelableFuture future = null;
        boolean isSsl = false;

        if (request.getParcelableSslCallback() != null) {
            try {
                // Only a callback whose mode equals SSL_0_RTT counts as SSL; a throwing callback
                // leaves isSsl false.
                isSsl = SslMode.SSL_0_RTT.intValue() == request.getParcelableSslCallback().getSslMode();
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "getParcelableSslCallback failed:", e);
            }
        }

        // The plain SPDY check runs first, so a URL that needs both degrades goes over HTTP with
        // its SSL callback still attached.
        if (DegradeHelper.isSpdyNeedDegrade(request.getURL(), isSsl)) {// SPDY需降级，走HTTP请求
            TBSdkLog.i(TAG, "SPDY to HTTP");
            future = sendByHttp(request, callback);
        } else if (DegradeHelper.isSpdySslNeedDegrade(request.getURL(), isSsl)) {// SPDY-SSL需降级，走HTTP请求
            boolean isHttps = URLUtil.isHttpsUrl(request.getURL().toString());
            if (isHttps) {
                TBSdkLog
                    .e(TAG, "https schema SPDY-SSL请求失败，不再降级，直接报网络错误。");
                // No request is sent; the caller gets a future built around null.
                future = new ParcelableFutureResponse(null);
                return future;
            }
            TBSdkLog.i(TAG, "SPDY-SSL to HTTP");
            if (request.getParcelableSslCallback() != null) {
                try {
                    // The SSL callback is cleared so the HTTP send runs without it. A failure here
                    // is logged and the send goes ahead.
                    request.clearSslCallback();
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "getParcelableSslCallback failed:", e);
                }
            }
            future = sendByHttp(request, callback);
        } else {
            future = sendBySpdy(request, callback, isSsl);
        }
        return future;
    }

    private ParcelableFuture sendByHttp(ParcelableRequest request, ParcelableNetworkListener callback) {
        TBSdkLog.i(TAG, "NetworkType=HTTP");
        ParcelableFuture future = null;
        try {
            // Any throwable is logged and null is returned, so asyncSend can hand back a null
            // future.
            future = getHttpNetwork().asyncSend(request, callback);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "http asyncSend failed:", e);
        }
        return future;
    }

    private FutureResult sendBySpdy(final ParcelableRequest request,  ParcelableNetworkListener callback, boolean isSsl) {
        if (TBSdkLog.isPrintLog()) {
            TBSdkLog.i(TAG, "NetworkType=SPDY" + "; isSsl=" + isSsl);
        }
        // Starts with no delegate. Either the ANetwork future or, after a degrade, the HTTP future
        // is put into it.
        final FutureResult result = new FutureResult(null);

        final	ParcelableNetworkListener l = new DegradableListener(
            callback) {

            @Override
            public boolean onDegrade(int errorCode, String host, String ip,
                                     int port) {
                // this.listener is the caller's original callback, so the HTTP resend reports to
                // it directly rather than through this wrapper.
                return degrade(errorCode, host, ip, port, request,
                    this.listener, result);
            }
        };

        ParcelableFuture aresult =null;
        try {
            aresult = getANetwork().asyncSend(request, l);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "spdy asyncSend failed:", e);
        }
        // A session that fails at once may already have degraded and put the HTTP future in place.
        synchronized (result) {
            // refreshDelegate is a synchronized method on this same object, so this check and that
            // update cannot interleave. Once the delegate has been refreshed, the ANetwork future
            // is dropped.
            if (!result.delegateRefreshed) {
                result.setDelegate(aresult);
            }
        }
        return result;
    }

    /**
     * Returns whether the request was sent over HTTP: false for an https request whose SPDY-SSL
     * session failed. isSsl is recomputed from the request at the time of failure.
     */
    private boolean degrade(int errorCode, String host, String ip, int port,
                            ParcelableRequest request, ParcelableNetworkListener listener, FutureResult result) {
        new TBSdkLog(TAG).append("执行降级逻辑，errorCode=").append(errorCode)
            .append(", ip=").append(ip).append(", port=").append(port)
            .append(", url=").append(request.getURL()).i();
        boolean isSsl = false;
        if (request.getParcelableSslCallback() != null) {
            try {
                isSsl = SslMode.SSL_0_RTT.intValue() == request.getParcelableSslCallback().getSslMode();
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "getParcelableSslCallback failed:", e);
            }
        }
        // A non-SSL request always degrades and reports true.
        if (isSsl) {
            return degradeSpdySslToHttp(request, listener, result, host, ip, port);
        }
        degradeSpdyToHttp(request, listener, result, host, ip, port);
        return true;
    }

    /**
     * 对于https的请求，遇到SPDY-SSL失败的时候不做降级。
     */
    private boolean degradeSpdySslToHttp(ParcelableRequest request, ParcelableNetworkListener listener,
                                      FutureResult result, String host, String ip, int port) {
        {
            // The ip:port key is marked before the https check, so it is recorded even when no
            // resend follows.
            String degradeKey = DegradeHelper.getDegradeKey(ip, port);
            DegradeHelper.saveSpdySslDegradeCache(degradeKey, true);
        }

        boolean isHttps = URLUtil.isHttpsUrl(request.getURL().toString());
        if (isHttps) {
            TBSdkLog
                .e(TAG, "https schema SPDY-SSL请求失败，不再降级，直接报网络错误。");
            // result keeps its ANetwork delegate and nothing is resent.
            return false;
        }

        TBSdkLog.i(TAG, "SPDY-SSL降级到HTTP请求");
        if (request.getParcelableSslCallback() != null) {
            // Cleared so the HTTP resend carries no SSL callback; unlike in asyncSend, a throw
            // here is not caught.
            request.clearSslCallback();
        }
        ParcelableFuture hresult = sendByHttp(request, listener);
        // Raises the refreshed flag, so a get already waiting on the ANetwork future goes on to
        // wait on this one.
        result.refreshDelegate(hresult);
        return true;
    }

    private void degradeSpdyToHttp(ParcelableRequest request,
                                   ParcelableNetworkListener listener, FutureResult result, String host, String ip,
                                   int port) {
        TBSdkLog.i(TAG, "SPDY降级到HTTP请求");
        {
            String degradeKey = DegradeHelper.getDegradeKey(ip, port);
            // Marked in the plain SPDY cache, whereas the SSL path marks the SPDY-SSL cache.
            DegradeHelper.saveSpdyDegradeCache(degradeKey, true);
        }
        ParcelableFuture hresult = sendByHttp(request, listener);
        result.refreshDelegate(hresult);
    }

    private RemoteNetwork.Stub getHttpNetwork() {
        return networks[0];
    }

    private RemoteNetwork.Stub getANetwork() {
        return networks[1];
    }

    @Override
    public void initPersistentRequest(ParcelableRequest request)
        throws RemoteException {
        // Persistent-link calls never consult the degrade checks and always use the ANetwork
        // delegate.
        getANetwork().initPersistentRequest(request);

    }

    @Override() public void registerPersistentLinkListener(ParcelableMsgListener listener, String name)
        throws RemoteException {
        getANetwork().registerPersistentLinkListener(listener, name);
    }

    @Override() public void unRegisterPersistentLinkListener(ParcelableMsgListener listener)
        throws RemoteException {
        getANetwork().unRegisterPersistentLinkListener(listener);
    }

}
