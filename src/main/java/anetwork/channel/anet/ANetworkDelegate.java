/*
 * Binder-side implementation of RemoteNetwork that turns each parcelled request into a
 * RequestConfig for SPDY 3. That config is then either run through ATask or queued with the
 * persistent engine. Synchronous sending reuses the asynchronous path with a bounded wait, and
 * persistent-link listeners are registered per business ID with RemoteMessageListenerCenter.
 */
package anetwork.channel.anet;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.persistent.PersistentEngine;
import anetwork.channel.persistent.RemoteMessageListenerCenter;

import mtopsdk.common.util.TBSdkLog;

public class ANetworkDelegate extends RemoteNetwork.Stub {

    private final String TAG = "ANet.ANetworkDelegate";

    public ANetworkDelegate(Context context) {
        // SDK settings are initialized from the given context each time a delegate is constructed.
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) {
        // With a null listener, ATask picks the blocking AResult, so the wait below has something
        // to block on.
        ParcelableFuture future = asyncSend(request, null);
        try {
            // Waits 20000 ms, i.e. 20 seconds; any exception, including a timeout, is printed and
            // null is returned.
            return future.get(20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_SPDY_3);

        ATask task = new ATask(config, null, null, listener);
        return task.async();
    }

    @Override
    public void initPersistentRequest(ParcelableRequest request) throws RemoteException {
        TBSdkLog.d(TAG, "[initPersistentRequest]");
        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_SPDY_3);
        // Persistent requests are queued rather than sent through AEngine.
        PersistentEngine.addTask(config);
    }

    @Override
    public void registerPersistentLinkListener(ParcelableMsgListener listener, String businessID) throws RemoteException {
        RemoteMessageListenerCenter.addListener(listener, businessID);
    }

    @Override
    public void unRegisterPersistentLinkListener(ParcelableMsgListener listener) throws RemoteException {
        RemoteMessageListenerCenter.removeListener(listener);

    }
}
