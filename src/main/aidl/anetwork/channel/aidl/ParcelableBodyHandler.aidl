package anetwork.channel.aidl;

interface ParcelableBodyHandler {
    boolean isCompleted();
    int read(out byte[] buffer);
}
