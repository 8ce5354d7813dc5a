/*
 * Adapts a local ISslCallback to the ParcelableSslCallback binder stub and passes getSslMode,
 * putCertificate and getPublicKey through to it. With no callback, each call logs and returns a
 * fallback: no-encryption mode, CheckCert.NOT_USEABLE, or null. A mode set through setSslMode
 * overrides whatever the callback would report.
 */
package anetwork.channel.aidl.ssl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.ssl.constant.CheckCert;
import anetwork.channel.ssl.constant.SslMode;

import mtopsdk.common.util.TBSdkLog;

public class ParcelableSslCallbackWrapper extends ParcelableSslCallback.Stub {
    private static final String TAG = "ANet.ParcelableSslCallbackWrapper";

    private ISslCallback sslCallback;

    private int sslMode = SslMode.SSL_NOT_ENCRYPT.intValue();

    private boolean isResetMode = false;

    public ParcelableSslCallbackWrapper(ISslCallback sslCallback) {
        this.sslCallback = sslCallback;
    }

    @Override
    public int getSslMode() {
        // Once setSslMode has run, this stored value is returned on every later call and the
        // callback is not asked again; nothing in this class clears isResetMode.
        if (isResetMode) {
            return sslMode;
        }

        if (sslCallback != null) {
            // Without an override, the callback is asked on each call and its answer is cached in
            // sslMode.
            sslMode = sslCallback.sslMode();
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            sslMode = SslMode.SSL_NOT_ENCRYPT.intValue();
        }
        return sslMode;
    }

    @Override
    public void setSslMode(int sslMode) {
        this.sslMode = sslMode;
        isResetMode = true;
    }

    @Override
    public int putCertificate(byte[] cert, int seqnum) throws RemoteException {
        if (sslCallback != null) {
            return sslCallback.putCertificate(cert, seqnum);
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            return CheckCert.NOT_USEABLE.intValue();
        }
    }

    @Override
    public ParcelableSslPublickey getPublicKey() throws RemoteException {
        if (sslCallback != null) {
            return sslCallback.getPublicKey();
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            return null;
        }
    }
}
