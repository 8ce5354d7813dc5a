/*
 * Adapts a local Future of Response to the ParcelableFuture stub so a caller across a binder can
 * poll, cancel and fetch the result.
 */
package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

/**
 * Exposes a channel's Future through the AIDL stub. A null future (a send that did not start)
 * is never done and gives no response.
 */
public class ParcelableFutureResponse extends ParcelableFuture.Stub {
	private static final String TAG = "ANet.ParcelableFutureResponse";
	private Future<Response> future;

	public ParcelableFutureResponse(Future<Response> future) {
		this.future = future;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) throws RemoteException {
		// With a null future there is nothing to cancel, so the answer is false.
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() throws RemoteException {
		return future != null && future.isCancelled();
	}

	@Override
	public boolean isDone() throws RemoteException {
		return future != null && future.isDone();
	}

	@Override
	public NetworkResponse get(long timeoutMillis) throws RemoteException {
		if (future == null) {
			return null;
		}
		try {
			// The wait is bounded by the caller's milliseconds; a timeout, an interruption, a
			// failure or a result that is not a NetworkResponse all land in the catch and give
			// null.
			return (NetworkResponse) future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// A callback-only result (AsyncResult) answers through its listener, not here.
			TBSdkLog.i(TAG, "[get] no response: " + e);
			return null;
		}
	}
}
