/*
 * Serves the RemoteNetwork binder interface for plain HTTP. Each send builds a RequestConfig from
 * the ParcelableRequest with the SDK-wide SSL factory and hostname verifier, then runs it as an
 * HttpTask either on the calling thread or on a shared thread pool. Persistent-link calls skip
 * HttpTask and go to PersistentEngine and RemoteMessageListenerCenter.
 */
package anetwork.channel.http;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.persistent.PersistentEngine;
import anetwork.channel.persistent.RemoteMessageListenerCenter;

import java.security.InvalidParameterException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import mtopsdk.common.util.TBSdkLog;

public class HttpNetworkDelegate extends RemoteNetwork.Stub {

    private final static String TAG = "ANet.HttpNetworkDelegate";
    /**
     * Fetched from ThreadPoolExecutorFactory on the first asyncSend and reused afterwards.
     */
    private ThreadPoolExecutor executor;

    /**
     * NetworkSdkSetting has to be initialised before buildTask reads the SSL factory and hostname
     * verifier from it.
     */
    public HttpNetworkDelegate(Context context) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws InvalidParameterException, RemoteException {

        // No listener is passed, so the outcome arrives only through the returned NetworkResponse.
        HttpTask task = buildTask(request, null);
        //同步调用
        return task.sync();
    }

    private HttpTask buildTask(ParcelableRequest request, ParcelableNetworkListener listener) {
        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_HTTP_1_1);
        config.setSslSocketFactory(NetworkSdkSetting.getSSLSocketFactory());
        config.setHostnameVerifier(NetworkSdkSetting.getHostnameVerifier());
        return new HttpTask(config, null, null, listener);
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
        if (executor == null) {
            executor = ThreadPoolExecutorFactory.getDefaulThreadPoolExecutor();
        }

        //1、Task构建
        HttpTask task = buildTask(request, listener);
        //2、异步调用
        Future<Response> future = null;
        // If submit throws, the error is logged and the null future is still wrapped and returned
        // to the caller.
        try {
            future = executor.submit(task);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "submit task error:", e);
        }
        return new ParcelableFutureResponse(future);
    }

    @Override
    public void initPersistentRequest(ParcelableRequest request) throws RemoteException {
        TBSdkLog.i(TAG, "[http\u534f\u8bae\u6682\u65f6\u4e0d\u8d70\u957f\u94fe\uff0c\u53ea\u6709SPDY\u534f\u8bae\u624d\u4f1a\u89e6\u53d1\u957f\u94fe]");
        //持久链逻辑
        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_HTTP_1_1);
        PersistentEngine.addTask(config);
    }


    @Override
    public void registerPersistentLinkListener(ParcelableMsgListener listener, String command)
            throws RemoteException {
        RemoteMessageListenerCenter.addListener(listener,command);
    }


    @Override
    public void unRegisterPersistentLinkListener(ParcelableMsgListener listener)throws RemoteException {
        RemoteMessageListenerCenter.removeListener(listener);
    }
}
