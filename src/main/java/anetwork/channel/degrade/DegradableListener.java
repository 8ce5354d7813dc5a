/*
 * Wraps another network listener and forwards data, finish and response-code events to it when it
 * is present, while subclasses supply onDegrade. The reported listener state is the wrapped
 * listener's bits with the DEGRADE bit added.
 */
package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

public abstract class DegradableListener extends ParcelableNetworkListener.Stub {

	private final static String TAG = "ANet.DegradableListenerImpl";
	ParcelableNetworkListener listener;
	
	public DegradableListener(ParcelableNetworkListener listener) {
		super();
		this.listener = listener;

		if(listener != null)
			try {
				// Field initialisers run before this body, so DEGRADE is already 8 here: a wrapped
				// state of 3 becomes 3 | 8 = 11, and a RemoteException leaves only 8.
				state |= listener.getListenerState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		state |= DEGRADE;
	}
	
	private byte DEGRADE = 1<<3;
	private byte state = 0;
	
	@Override
	public abstract boolean onDegrade(int errorCode, String host, String ip, int port);

	@Override
	public void onDataReceived(DefaultProgressEvent event, ParcelableObject context)
			throws RemoteException {
		if(listener != null)
			listener.onDataReceived(event, context);
	}

	@Override
	public void onFinished(DefaultFinishEvent event, ParcelableObject context)
			throws RemoteException {
		if(listener != null)
			listener.onFinished(event, context);
	}

	@Override
	public boolean onResponseCode(int code, ParcelableHeader header, ParcelableObject context)
			throws RemoteException {
		// Without a wrapped listener this returns false.
		if(listener != null)
			return listener.onResponseCode(code, header, context);
		else
			return false;
	}

	@Override
	public byte getListenerState() throws RemoteException {
		return state;
	}
	
	
}
