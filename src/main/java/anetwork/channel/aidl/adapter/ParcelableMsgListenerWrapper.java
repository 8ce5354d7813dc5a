package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.aidl.ParcelableMsgListener;

/**
 * Exposes the caller's MessageListener through the AIDL stub. Two wrappers of the same listener
 * are equal listeners, so unregistering a listener removes it.
 */
public class ParcelableMsgListenerWrapper extends ParcelableMsgListener.Stub {
	private NetworkCallBack.MessageListener listener;

	public ParcelableMsgListenerWrapper(NetworkCallBack.MessageListener listener) {
		this.listener = listener;
	}

	@Override
	public void onMsg(String msg) throws RemoteException {
		listener.onMsg(msg);
	}

	@Override
	public boolean equalListener(ParcelableMsgListener other) throws RemoteException {
		return other instanceof ParcelableMsgListenerWrapper
				&& ((ParcelableMsgListenerWrapper) other).listener == listener;
	}
}
