package anetwork.channel.aidl.ssl;

import anetwork.channel.aidl.ssl.ParcelableSslPublickey;

interface ParcelableSslCallback {
    int getSslMode();
    void setSslMode(int sslMode);
    int putCertificate(in byte[] cert, int seqnum);
    ParcelableSslPublickey getPublicKey();
}
