package anetwork.channel.aidl;

import anetwork.channel.aidl.NetworkResponse;

interface ParcelableFuture {
    boolean cancel(boolean mayInterruptIfRunning);
    boolean isCancelled();
    boolean isDone();
    NetworkResponse get(long timeoutMillis);
}
