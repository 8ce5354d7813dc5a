package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.IBodyHandler;
import anetwork.channel.aidl.ParcelableBodyHandler;

/**
 * Exposes the caller's IBodyHandler through the AIDL stub.
 */
public class ParcelableBodyHandlerWrapper extends ParcelableBodyHandler.Stub {
	private IBodyHandler bodyHandler;

	public ParcelableBodyHandlerWrapper(IBodyHandler bodyHandler) {
		this.bodyHandler = bodyHandler;
	}

	@Override
	public boolean isCompleted() throws RemoteException {
		return bodyHandler.isCompleted();
	}

	@Override
	public int read(byte[] buffer) throws RemoteException {
		return bodyHandler.read(buffer);
	}
}
