/*
 * Forwards pushed messages from the stub straight to the wrapped listener, on the calling thread.
 */
package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.aidl.ParcelableMsgListener;

/**
 * Exposes the caller's MessageListener through the AIDL stub. Two wrappers of the same listener
 * are equal, both by equals and as listeners, so a listener registered twice is kept once and
 * unregistering a listener removes it.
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
		// True only when other is itself a wrapper object, not a binder proxy, holding the very
		// same listener instance.
		return equals(other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ParcelableMsgListenerWrapper
				&& ((ParcelableMsgListenerWrapper) other).listener == listener;
	}

	@Override
	public int hashCode() {
		// Identity hash of the listener, so equal wrappers, which share that instance, always hash
		// alike.
		return System.identityHashCode(listener);
	}
}
