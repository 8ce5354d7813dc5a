package anetwork.channel.aidl;

import anetwork.channel.aidl.RemoteNetwork;

interface IRemoteNetworkGetter {
    RemoteNetwork get(int networkType);
}
