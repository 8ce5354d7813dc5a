package anetwork.channel.aidl;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;

interface RemoteNetwork {
    NetworkResponse syncSend(in ParcelableRequest request);
    ParcelableFuture asyncSend(in ParcelableRequest request, ParcelableNetworkListener listener);
    void initPersistentRequest(in ParcelableRequest request);
    void registerPersistentLinkListener(ParcelableMsgListener listener, String tag);
    void unRegisterPersistentLinkListener(ParcelableMsgListener listener);
}
