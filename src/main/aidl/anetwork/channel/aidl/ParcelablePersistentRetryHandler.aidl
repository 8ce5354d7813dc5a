package anetwork.channel.aidl;

interface ParcelablePersistentRetryHandler {
    String getRetryUrl();
}
