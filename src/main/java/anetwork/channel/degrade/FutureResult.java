/*
 * A future that forwards to a delegate which can be swapped while a caller waits. refreshDelegate
 * installs a new delegate and raises delegateRefreshed. After its current delegate returns, get
 * sees the flag, clears it and waits again on the new delegate.
 */
package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import mtopsdk.common.util.TBSdkLog;

class FutureResult extends ParcelableFuture.Stub {
    private final static String TAG = "FutureResult";
    @SuppressWarnings("unused")
	private FutureResult() {

    }

    public FutureResult(ParcelableFuture delegate) {
        super();
        this.delegate = delegate;
    }

    /**
     * Sets the delegate without raising the flag, so a waiting get is not redirected.
     */
    public void setDelegate(ParcelableFuture delegate) {
        this.delegate = delegate;
    }


    public synchronized void refreshDelegate(ParcelableFuture delegate) {
        TBSdkLog.e(TAG, "[refreshDelegate]");
        // The new delegate is in place before the flag tells a waiting get to read it.
        this.setDelegate(delegate);
        delegateRefreshed = true;
    }
    public volatile ParcelableFuture delegate;
    volatile boolean delegateRefreshed = false;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // With no delegate yet, cancel, isCancelled and isDone all report false.
        if (this.delegate != null) {
            try {
                return this.delegate.cancel(mayInterruptIfRunning);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        if (this.delegate != null) {
            try {
                return this.delegate.isCancelled();
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public boolean isDone() {
        if (this.delegate != null) {
            try {
                return this.delegate.isDone();
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public NetworkResponse get(long timeout) throws RemoteException {
        if (this.delegate == null) {
            return null;
        }
        NetworkResponse response = delegate.get(timeout);
        if (delegateRefreshed) {
            delegateRefreshed = false;
            // Each retry gets the full timeout again: 20000 ms on the first delegate and up to
            // 20000 more on the replacement. A null replacement returns null.
            return get(timeout);
        }
        return response;

    }
}
