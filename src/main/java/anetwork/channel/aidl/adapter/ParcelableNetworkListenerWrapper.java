/*
 * Receives channel events through the stub and hands each to the caller's listener only if it
 * implements the matching callback interface. The channel's own context parameter is ignored; the
 * context captured at construction is passed instead. getListenerState reports which interfaces
 * are present as bit flags.
 */
package anetwork.channel.aidl.adapter;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkListener;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

/**
 * Exposes the caller's NetworkCallBack listeners through the AIDL stub. Each event reaches the
 * listener with the caller's context, on the handler when one is given.
 */
public class ParcelableNetworkListenerWrapper extends ParcelableNetworkListener.Stub {
	/**
	 * Distinct bits so they combine: a listener that is both finish and progress reports 1 | 2 =
	 * 3, and all three give 7.
	 */
	private static final byte FINISH = 1;
	private static final byte PROGRESS = 2;
	private static final byte HEADER = 4;

	private NetworkListener listener;
	private Handler handler;
	private Object context;

	public ParcelableNetworkListenerWrapper(NetworkListener listener, Handler handler, Object context) {
		this.listener = listener;
		this.handler = handler;
		this.context = context;
	}

	@Override
	public void onDataReceived(final DefaultProgressEvent event, ParcelableObject obj) throws RemoteException {
		if (listener instanceof NetworkCallBack.ProgressListener) {
			// The event is captured as final so the runnable can deliver it later on the handler's
			// thread.
			dispatch(new Runnable() {
				@Override
				public void run() {
					((NetworkCallBack.ProgressListener) listener).onDataReceived(event, context);
				}
			});
		}
	}

	@Override
	public void onFinished(final DefaultFinishEvent event, ParcelableObject obj) throws RemoteException {
		if (listener instanceof NetworkCallBack.FinishListener) {
			dispatch(new Runnable() {
				@Override
				public void run() {
					((NetworkCallBack.FinishListener) listener).onFinished(event, context);
				}
			});
		}
	}

	@Override
	public boolean onResponseCode(final int code, final ParcelableHeader header, ParcelableObject obj)
			throws RemoteException {
		if (listener instanceof NetworkCallBack.ResponseCodeListener) {
			dispatch(new Runnable() {
				@Override
				public void run() {
					((NetworkCallBack.ResponseCodeListener) listener).onResponseCode(code, header.getHeader(), context);
				}
			});
		}
		// Always false, whether or not a response-code listener exists.
		return false;
	}

	@Override
	public byte getListenerState() throws RemoteException {
		byte state = 0;
		if (listener instanceof NetworkCallBack.FinishListener) {
			state |= FINISH;
		}
		if (listener instanceof NetworkCallBack.ProgressListener) {
			state |= PROGRESS;
		}
		if (listener instanceof NetworkCallBack.ResponseCodeListener) {
			state |= HEADER;
		}
		return state;
	}

	/**
	 * Only DegradableListener degrades.
	 */
	@Override
	public boolean onDegrade(int errorCode, String host, String ip, int port) throws RemoteException {
		return false;
	}

	/**
	 * With a handler the callback is posted and this returns before the listener runs, so events
	 * arrive in post order on the handler's thread; without one the listener runs on the calling
	 * thread before the stub call returns.
	 */
	private void dispatch(Runnable callback) {
		if (handler != null) {
			handler.post(callback);
		} else {
			callback.run();
		}
	}
}
