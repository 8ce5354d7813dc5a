/*
 * Implements Network by forwarding every call over a binder to a RemoteNetwork obtained from the
 * bound service. The constructor starts the bind; onServiceConnected fetches the channel for this
 * proxy's type and opens a latch, and each call first waits on that latch through
 * getRemoteNetwork. Requests are wrapped as ParcelableRequest, listeners as parcelable wrappers,
 * and every RemoteException is logged, reported, and turned into an error response or a no-op
 * instead of being thrown.
 */
package anetwork.channel.aidl.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.NetworkListener;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.IRemoteNetworkGetter;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.NetworkService;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.persistent.RemoteMessageListenerCenter;
import anetwork.channel.statist.StatisticsUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

/**
 * Client side of {@link NetworkService}: binds the service and hands each call to the channel of
 * the given type (NetworkService's NETWORK_TYPE_*). A call made before the service is connected
 * waits for it, at most 20000 ms.
 */
public class NetworkProxy implements Network {
	private static final String TAG = "ANet.NetworkProxy";
	private static final long TIMEOUT = 20000L;

	private final int type;
	/**
	 * Opened once, on the first connection, whether or not fetching the channel succeeded; later
	 * reconnects count it down again to no effect.
	 */
	private final CountDownLatch connected = new CountDownLatch(1);
	/**
	 * Volatile because the service callbacks write it on the main thread while calls read it on
	 * whatever threads make them.
	 */
	private volatile RemoteNetwork remoteNetwork;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				remoteNetwork = IRemoteNetworkGetter.Stub.asInterface(service).get(type);
			} catch (RemoteException e) {
				// On a failed fetch remoteNetwork stays null, and the latch still opens below, so
				// callers fail at once instead of waiting out the timeout.
				onRemoteCallFailed("get remote network failed.", e);
			}
			connected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Calls made after this find null and throw without waiting, since the latch is
			// already open.
			remoteNetwork = null;
		}
	};

	public NetworkProxy(Context context, int type) {
		this.type = type;
		// Binding is asynchronous; the connection callbacks run later, so the first calls may
		// block in getRemoteNetwork.
		context.bindService(new Intent(context, NetworkService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private RemoteNetwork getRemoteNetwork() throws RemoteException {
		try {
			// A timeout and a failed fetch both leave remoteNetwork null, so the single null test
			// below covers both.
			connected.await(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller, then falls through to the null check.
			Thread.currentThread().interrupt();
		}
		if (remoteNetwork == null) {
			throw new RemoteException("NetworkService is not connected");
		}
		return remoteNetwork;
	}

	private static void onRemoteCallFailed(String msg, Throwable e) {
		TBSdkLog.e(TAG, msg, e);
		UTAdapterUtil.commit(StatisticsUtil.PAGE_NAME_EXCEPTION, StatisticsUtil.EVENT_ID_EXCEPTION_COMMON,
				StatisticsUtil.TYPE_REMOTE_CALL_EXCEPTION, "", "", StatisticsUtil.getStackMap(msg, e));
	}

	/**
	 * A channel that gives no response has refused the request: that is a network error.
	 */
	private static Response orNetworkError(NetworkResponse response) {
		return response != null ? response : new NetworkResponse(NetworkErrorConstant.API_NETWORK_ERROR);
	}

	@Override
	public Response syncSend(Request request, Object userContext) {
		try {
			// A null response from the channel becomes API_NETWORK_ERROR; a binder failure,
			// including a service that never connected, becomes API_REMOTE_CALL_FAILED.
			return orNetworkError(getRemoteNetwork().syncSend(new ParcelableRequest(request)));
		} catch (RemoteException e) {
			onRemoteCallFailed("syncSend failed.", e);
			return new NetworkResponse(NetworkErrorConstant.API_REMOTE_CALL_FAILED);
		}
	}

	@Override
	public Future<Response> asyncSend(Request request, Object context, Handler handler, NetworkListener listener) {
		try {
			ParcelableFuture future = getRemoteNetwork().asyncSend(new ParcelableRequest(request),
					new ParcelableNetworkListenerWrapper(listener, handler, context));
			return new FutureResponse(future);
		} catch (RemoteException e) {
			onRemoteCallFailed("asyncSend failed.", e);
			// A FutureResponse over null reports done and answers get with API_REMOTE_CALL_FAILED.
			return new FutureResponse(null);
		}
	}

	@Override
	public void initPersistentLink(Request request) {
		try {
			getRemoteNetwork().initPersistentRequest(new ParcelableRequest(request));
		} catch (RemoteException e) {
			onRemoteCallFailed("initPersistentLink failed.", e);
		}
	}

	@Override
	public void registerPersistentLinkListener(NetworkCallBack.MessageListener listener, String tag) {
		try {
			getRemoteNetwork().registerPersistentLinkListener(new ParcelableMsgListenerWrapper(listener), tag);
		} catch (RemoteException e) {
			onRemoteCallFailed("registerPersistentLinkListener failed.", e);
		}
	}

	@Override
	public void registerPersistentLinkListener(NetworkCallBack.MessageListener listener) {
		registerPersistentLinkListener(listener, RemoteMessageListenerCenter.KEY_ALL);
	}

	@Override
	public void unRegisterPersistentLinkListener(NetworkCallBack.MessageListener listener) {
		try {
			// A new wrapper is made here, so removal depends on wrappers comparing equal by the
			// listener they hold.
			getRemoteNetwork().unRegisterPersistentLinkListener(new ParcelableMsgListenerWrapper(listener));
		} catch (RemoteException e) {
			onRemoteCallFailed("unRegisterPersistentLinkListener failed.", e);
		}
	}

	/**
	 * The caller's Future over the channel's ParcelableFuture.
	 */
	private static class FutureResponse implements Future<Response> {
		private final ParcelableFuture future;

		FutureResponse(ParcelableFuture future) {
			this.future = future;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				// With no remote future there is nothing to cancel, so this and isCancelled answer
				// false.
				return future != null && future.cancel(mayInterruptIfRunning);
			} catch (RemoteException e) {
				onRemoteCallFailed("cancel failed.", e);
				return false;
			}
		}

		@Override
		public boolean isCancelled() {
			try {
				return future != null && future.isCancelled();
			} catch (RemoteException e) {
				onRemoteCallFailed("isCancelled failed.", e);
				return false;
			}
		}

		@Override
		public boolean isDone() {
			try {
				// A missing future or a failed remote query counts as done.
				return future == null || future.isDone();
			} catch (RemoteException e) {
				onRemoteCallFailed("isDone failed.", e);
				return true;
			}
		}

		@Override
		public Response get() {
			// Bounds the wait to the same 20000 ms used for connecting.
			return get(TIMEOUT, TimeUnit.MILLISECONDS);
		}

		@Override
		public Response get(long timeout, TimeUnit unit) {
			if (future == null) {
				return new NetworkResponse(NetworkErrorConstant.API_REMOTE_CALL_FAILED);
			}
			try {
				// The timeout is sent in milliseconds; a remote get that times out or fails
				// returns null, which becomes API_NETWORK_ERROR.
				return orNetworkError(future.get(unit.toMillis(timeout)));
			} catch (RemoteException e) {
				onRemoteCallFailed("get failed.", e);
				return new NetworkResponse(NetworkErrorConstant.API_REMOTE_CALL_FAILED);
			}
		}
	}
}
