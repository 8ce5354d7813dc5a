/*
 * Serves a byte array through the body-handler stub with a moving read offset.
 */
package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.ParcelableBodyHandler;

/**
 * Exposes a request body through the AIDL stub, from its first byte.
 */
public class ParcelableBodyHandlerWrapper extends ParcelableBodyHandler.Stub {
	private byte[] body;
	private int offset;

	public ParcelableBodyHandlerWrapper(byte[] body) {
		this.body = body;
	}

	@Override
	public boolean isCompleted() throws RemoteException {
		return offset >= body.length;
	}

	@Override
	public int read(byte[] buffer) throws RemoteException {
		// Copies at most the buffer's length from the current offset; a 1500-byte body read with
		// 1024-byte buffers gives 1024, then 476, and isCompleted then turns true.
		int len = Math.min(buffer.length, body.length - offset);
		System.arraycopy(body, offset, buffer, 0, len);
		offset += len;
		return len;
	}
}
