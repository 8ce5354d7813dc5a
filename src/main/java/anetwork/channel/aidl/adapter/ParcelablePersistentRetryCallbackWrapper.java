/*
 * Adapts a local IRetryCallback to the ParcelablePersistentRetryHandler binder stub, so a remote
 * getRetryUrl call is answered by the wrapped callback's getRetryURL; when no callback was given
 * it logs and returns null.
 */
package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.ParcelablePersistentRetryHandler;
import anetwork.channel.persistent.IRetryCallback;

import mtopsdk.common.util.TBSdkLog;

public class ParcelablePersistentRetryCallbackWrapper extends ParcelablePersistentRetryHandler.Stub{
	private static final String TAG="ParcelablePersistentRetryCallbackWrapper";
	private IRetryCallback retryCallback;
	
	public ParcelablePersistentRetryCallbackWrapper(IRetryCallback retryCallback){
		this.retryCallback=retryCallback;
	}
	@Override
	public String getRetryUrl() throws RemoteException {
		
		if(retryCallback!=null){
			return retryCallback.getRetryURL();
		}else{
			TBSdkLog.i(TAG, "retrycallback:"+retryCallback);
		}
		return null;
	}

}
