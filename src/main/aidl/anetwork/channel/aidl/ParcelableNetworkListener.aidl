package anetwork.channel.aidl;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableObject;

interface ParcelableNetworkListener {
    void onDataReceived(in DefaultProgressEvent event, in ParcelableObject context);
    void onFinished(in DefaultFinishEvent event, in ParcelableObject context);
    boolean onResponseCode(int code, in ParcelableHeader header, in ParcelableObject context);
    byte getListenerState();
    boolean onDegrade(int errorCode, String host, String ip, int port);
}
