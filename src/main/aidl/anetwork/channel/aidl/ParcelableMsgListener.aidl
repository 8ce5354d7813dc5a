package anetwork.channel.aidl;

interface ParcelableMsgListener {
    void onMsg(String msg);
    boolean equalListener(ParcelableMsgListener listener);
}
