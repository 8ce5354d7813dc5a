/*
 * Records the timing and outcome events of one network request and relays some of them to a
 * listener that may live in another process. Every lifecycle event is first passed to a
 * per-request ANetRequestStatisticsImpl. Data progress, response code and finish are then also
 * sent to the listener as runnables on the caller's Handler, or, without one, on an executor
 * shared by all instances. onDegrade instead asks the listener synchronously and returns its
 * answer.
 */
package anetwork.channel.statist;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.ThreadPoolExecutorFactory;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SuperviseData;

public class StatisticsMonitorImp implements StatisticsMonitor {

    private static final String TAG = "ANet.StatisticsMonitorImp";
    /**
     * May be null; then events are only recorded as statistics and nothing is sent out.
     */
    private ParcelableNetworkListener listenerWrapper;
    private ParcelableObject mContext;
    /**
     * When null, listener callbacks go to the shared static executor instead of a handler thread.
     */
    private Handler mHandler;
    private ANetRequestStatisticsImpl aNetReqStat;
    /**
     * Static, so every instance without a handler shares this one executor; it is created lazily
     * by the first dispatch that needs it.
     */
    private static ThreadPoolExecutor mExecutor;


    public StatisticsMonitorImp(ParcelableObject context, Handler handler, ParcelableNetworkListener listener, RequestConfig config) {
        listenerWrapper = listener;
        mContext = context;
        mHandler = handler;
        // Each monitor owns its own statistics recorder, built from the request's config, so
        // figures from different requests are never mixed.
        aNetReqStat = new ANetRequestStatisticsImpl(config);
    }

    @Override
    public void onSessionStarted(long stardMs) {
        aNetReqStat.onSessionStarted(stardMs);
    }

    @Override
    public void onSessionConnected(long connTime) {
        aNetReqStat.onSessionConnected(connTime);
    }

    @Override
    public void onStarted() {
        TBSdkLog.d(TAG, "[onStarted] ");
        aNetReqStat.onStarted();
    }

    @Override
    public void onDnsed() {
        TBSdkLog.d(TAG, "[onDnsed] ");
        aNetReqStat.onDnsed();

    }

    @Override
    public void onConnected() {
        TBSdkLog.d(TAG, "[onConnected]");
        aNetReqStat.onConnected();
    }

    @Override
    public void onPosted() {
        TBSdkLog.d(TAG, "[onPosted] ");
        aNetReqStat.onPosted();
    }

    @Override
    public void onDataFirstReceiveed() {
        TBSdkLog.d(TAG, "[onDataFirstReceiveed] ");
        aNetReqStat.onDataFirstReceiveed();
    }


    @Override
    public void onDataReceiveSize(int index, final int size, final int total, final byte[] out) {
        //progressEvent

        TBSdkLog.d(TAG, "[onDataReceiveSize] ");
        // Statistics are recorded before the listener check, so progress is counted even when
        // nobody listens.
        aNetReqStat.onDataReceiveSize(index, size, total, out);
        if (listenerWrapper != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // The progress description is always sent empty; only context, size, total,
                    // index and the bytes carry data.
                    String desc = "";
                    DefaultProgressEvent progress = new DefaultProgressEvent();
                    progress.setContext(mContext);
                    progress.setSize(size);
                    progress.setTotal(total);
                    progress.setDesc(desc);
                    progress.setIndex(index);
                    progress.setBytedata(out);
                    try {
                        // A RemoteException is only printed, so a failed remote call never stops
                        // later events from being recorded or dispatched.
                        listenerWrapper.onDataReceived(progress, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

            dispatchCallBack(callback);
        } else {
            TBSdkLog.d(TAG, "progressListener:" + listenerWrapper);
        }
    }

    @Override
    public void onDataFinished(long totalSize) {
        aNetReqStat.onDataFinished(totalSize);
        TBSdkLog.d(TAG, "[onDataFinished] size:" + totalSize);
    }

    @Override
    public void onDisConnectioned() {
        aNetReqStat.onDisConnectioned();
        TBSdkLog.d(TAG, "[onDisConnectioned] ");
    }

    @Override
    public void onFinish(final DefaultFinishEvent event) {
        aNetReqStat.onFinish(event);
        TBSdkLog.d(TAG, "[onFinish] ");
        if (listenerWrapper != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // A null event is still forwarded as null; only a non-null event gets the
                    // request context attached.
                    if (event != null) {
                        event.setContext(mContext);
                    }
                    try {
                        listenerWrapper.onFinished(event, mContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            dispatchCallBack(callback);
        }
    }

    @Override
    public void onResponseCode(final int code, final Map<String, List<String>> headers) {

        TBSdkLog.d(TAG, "[onResponseCode]");
        aNetReqStat.onResponseCode(code, headers);

        if (listenerWrapper != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The parcelable header is built inside the runnable, so the wrapping
                        // happens on the dispatch thread, not the network thread.
                        ParcelableHeader responHeader = new ParcelableHeader(code, headers);
                        listenerWrapper.onResponseCode(code, responHeader, mContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

            dispatchCallBack(callback);
        }
    }

    /**
     * Runs the callback off the calling thread: on the handler's thread if one was given,
     * otherwise on the shared executor, creating it on first use.
     */
    private void dispatchCallBack(Runnable callback) {
        TBSdkLog.d(TAG, "[dispatchCallBack]");
        if (mHandler != null) {
            mHandler.post(callback);
        } else {
            // Locking on the class object keeps two instances that dispatch at the same time from
            // each creating their own executor.
            synchronized (StatisticsMonitorImp.class) {
                if (mExecutor == null) {
                    mExecutor = ThreadPoolExecutorFactory.createExecutor(Thread.NORM_PRIORITY, 1, 1, 60, 0);
                }
            }
            mExecutor.submit(callback);
        }
    }

    @Override
    public void onSocketTimeout(URL url) {
        aNetReqStat.onSocketTimeout(url);
    }

    @Override
    public void onConnectTimeout(URL url) {
        aNetReqStat.onConnectTimeout(url);
    }

    @Override
    public void onException(String extTips) {
        aNetReqStat.onException(extTips);
    }

    /**
     * Unlike the other listener calls, this one runs synchronously on the calling thread, because
     * the caller needs the listener's yes or no before it can decide whether to fall back.
     */
    @Override
    public boolean onDegrade(int errorCode) {

        TBSdkLog.d(TAG, "[onDegrade]");
        aNetReqStat.onDegrade(errorCode);

        // Stays false when there is no listener or the remote call throws, so in either case the
        // request is not degraded.
        boolean dispatchDegrade = false;
        if (listenerWrapper != null) {
            try {
                dispatchDegrade = listenerWrapper.onDegrade(errorCode, null, null, 0);
                return dispatchDegrade;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            TBSdkLog.d(TAG, "degradeListener :" + listenerWrapper + " 不降级");
        }

        return dispatchDegrade;
    }

    @Override
    public void onStaticsDataReceived(SuperviseData superviseData) {
        // Supervision data goes only to the statistics recorder and is never forwarded to the
        // listener.
        aNetReqStat.onStaticsDataReceived(superviseData);
    }


}
