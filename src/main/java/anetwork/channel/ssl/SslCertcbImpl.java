/*
 * Adapts the spdy library's certificate callback to a ParcelableSslCallback, whose calls can throw
 * RemoteException. Both callbacks forward to it, and a missing callback or a remote failure
 * becomes a fallback result instead of an exception: CheckCert.NOT_USEABLE for certificates, null
 * for the public key.
 */
package anetwork.channel.ssl;

import android.os.RemoteException;

import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.ssl.constant.CheckCert;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SslCertcb;
import org.android.spdy.SslPermData;
import org.android.spdy.SslPublickey;

public class SslCertcbImpl implements SslCertcb{
	private static final String TAG = "ANet.SslCertcbImpl";
	
	/**
	 * Anet SSL中间层回调上来的接口类
	 */
	private ParcelableSslCallback sslCallback;

	public SslCertcbImpl(ParcelableSslCallback sslCallback){
		this.sslCallback = sslCallback;
	}
	
	@Override
	public int putCertificate(SpdySession session, byte[] cert, int seqnum) {
		if(sslCallback == null){
			TBSdkLog.d(TAG,"[The ParcelableSslCallback is null.]");
			return CheckCert.NOT_USEABLE.intValue();
		}else{
			try {
				return sslCallback.putCertificate(cert, seqnum);
			} catch (RemoteException e) {
				TBSdkLog.e(TAG,"[call remote interface ParcelableSslCallback error.]",e);
				return CheckCert.NOT_USEABLE.intValue();
			}
		}
	}
	@Override
	public SslPublickey getPublicKey(SpdySession session) {
		if(sslCallback == null){
			TBSdkLog.d(TAG,"[The ISslCallback is null.]");
			return null;
		}
		
		// Stays null if the remote call throws, so that failure falls through to the null branch
		// below and is logged a second time there.
		ParcelableSslPublickey pubKey = null;
		try {
			pubKey = sslCallback.getPublicKey();
		} catch (RemoteException e1) {
			TBSdkLog.e(TAG,"[call remote interface ParcelableSslCallback.getPublicKey() error.]",e1);
		}
		SslPublickey sslKey = null;
		if(null != pubKey){
			// Copies the parcelable fields one for one into the spdy type, mapping versionSeqNum
			// to seqnum and errorCode to error.
			sslKey = new SslPublickey();
			sslKey.module = pubKey.module;
			sslKey.exponent = pubKey.exponent;
			sslKey.seqnum = pubKey.versionSeqNum;
			sslKey.error = pubKey.errorCode;
		}else{
			TBSdkLog.e(TAG,"[The ParcelableSslPublickey is null.]");
		}
		return sslKey;
	}

	@Override
	public void getPerformance(SpdySession session, SslPermData perm) {

	}
	
	@Override
    public String toString() {
	    // Calls getPublicKey, so building this string makes the remote call and does its logging.
	    return "SslCertcbImpl [sslCallback=" + sslCallback
                + ", getPublicKey()=" + getPublicKey(null) + ", getClass()="
                + getClass() + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + "]";
    }
}
