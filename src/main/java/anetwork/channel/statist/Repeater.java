/*
 * Relays the network events of one request to a ParcelableNetworkListener. Response-code, progress
 * and finish events are each wrapped in a Runnable that calls the listener. That Runnable runs on
 * the given Handler or, when there is none, on an executor shared by all instances. Degrade is
 * instead asked synchronously and its answer returned. A RemoteException from the listener is
 * printed and swallowed, and with a null listener every event is dropped.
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mtopsdk.common.util.TBSdkLog;

public class Repeater {
    private static final String TAG = "Anet.Repeater";

    public Repeater(ParcelableObject context, Handler handler, ParcelableNetworkListener wrapper,
            RequestConfig config) {
        mContext = context;
        mHandler = handler;
        mListenerWrapper = wrapper;
        mConfig = config;
    }

    /**
     * The headers are wrapped into a ParcelableHeader only when the task runs, not when this
     * method is called.
     */
    public void onResponseCode(final int responseCode, final Map<String, List<String>> headers) {
        TBSdkLog.d(TAG, "[onResponseCode]");
        if (mListenerWrapper != null) {
            Runnable callback = new Runnable() {

                @Override
                public void run() {
                    try {
                        ParcelableHeader header = new ParcelableHeader(responseCode,
                                headers);
                        mListenerWrapper.onResponseCode(responseCode, header, mContext);
                    } catch (RemoteException e) {
                       e.printStackTrace();
                    }
                }
            };
            dispatchCallBack(callback);
        }
    }

    /**
     * Sends progress with an empty description and a null second argument to onDataReceived.
     */
    public void onDataReceiveSize(final int index, final int size,
            final int total, final byte[] out) {
        if (mListenerWrapper != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    String desc = "";

                    DefaultProgressEvent progress = new DefaultProgressEvent();
                    progress.setContext(mContext);
                    progress.setSize(size);
                    progress.setTotal(total);
                    progress.setDesc(desc);
                    progress.setIndex(index);
                    progress.setBytedata(out);
                    try {
                        mListenerWrapper.onDataReceived(progress, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            dispatchCallBack(callback);
        }
        else{
        	TBSdkLog.d(TAG, "progressListener:" + mListenerWrapper);
        }
    }

    /**
     * The event may be null: it then reaches the listener as null with no context; otherwise its
     * context is set to this request's object first.
     */
    public void onFinish(final DefaultFinishEvent event) {
        TBSdkLog.d(TAG, "[onFinish] ");
        if (mListenerWrapper != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    if (event != null) {
                        event.setContext(mContext);
                    }
                    try {
                        mListenerWrapper.onFinished(event, mContext);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            dispatchCallBack(callback);
        }
    }

    /**
     * Runs on the caller's thread and returns false when there is no listener or when the remote
     * call throws.
     */
    public boolean onDegrade(int degradeErrorCode,String resultHost, String resultIP, int resultPort) {
        boolean dispatchDegrade = false;
        if (null != mListenerWrapper) {
            try {
                dispatchDegrade = mListenerWrapper.onDegrade(degradeErrorCode,resultHost, resultIP, resultPort);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            TBSdkLog.i(TAG, "degradeListener :" + mListenerWrapper + " 不降级");
        }
        return dispatchDegrade;
    }

    /**
     * Posting to a Handler runs the callbacks on that handler's thread in the order they were
     * posted.
     */
    private void dispatchCallBack(Runnable callback) {
        if (mHandler != null) {
            mHandler.post(callback);
        } else {
            // The executor is static. It is created once, under the class lock, on first use
            // without a handler and then shared by every Repeater.
            synchronized (Repeater.class) {
                if (mExecutor == null) {
                    mExecutor = ThreadPoolExecutorFactory.createExecutor(Thread.NORM_PRIORITY, 1, 1, 60, 0);
                }
            }
            // The Future returned by submit is discarded, so an unchecked exception thrown inside
            // a callback surfaces nowhere.
            mExecutor.submit(callback);
        }

    }

    /**
     * When this is null every event method does nothing; it is only assigned in the constructor.
     */
    private ParcelableNetworkListener mListenerWrapper;

    private Handler mHandler;

    private ParcelableObject mContext;

    private RequestConfig mConfig;

    private static ThreadPoolExecutor mExecutor;
}
