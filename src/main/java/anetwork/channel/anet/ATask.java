/*
 * Runs one request through AEngine and picks the result type by listener interest. A listener that
 * wants finish, progress or header callbacks gets an AsyncResult; otherwise a blocking AResult is
 * used. The returned future is wrapped in a ParcelableFutureResponse.
 */
package anetwork.channel.anet;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Task;

import java.util.concurrent.Future;

public class ATask extends Task {

    private static final String TAG = "ATask";

    /**
     * Bit flags tested against the listener's state; checkListener does not test DEGRADE.
     */
    private byte FINISH = 1;
    private byte PROGRESS = 2;
    private byte HEADER = 4;
    private byte DEGRADE = 8;
    private ParcelableNetworkListener listener;

    public ATask(RequestConfig config, ParcelableObject obj, Handler uiHandler, ParcelableNetworkListener listener) {
        super(config, obj, uiHandler, listener);

        this.listener = listener;
    }

    public Response sync() {
        ParcelableFuture future = async();
        try {
            // Waits 20 seconds; any exception is printed and null is returned.
            return future.get(20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ParcelableFuture async() {

        AsyncResult result = null;
        if (checkListener(listener)) {
            // 异步

            result = new AsyncResult(config, repeater, statistcs);
        } else {
            // 同步
            result = new AResult(config, repeater, statistcs);
        }

        Future<Response> future = AEngine.send(config, result);

        return new ParcelableFutureResponse(future);
    }

    /**
     * 检查listener是否关注完成、进度或头部回调
     */
    private boolean checkListener(ParcelableNetworkListener listener) {
        boolean ret = false;
        if (listener != null) {
            try {
                int state = listener.getListenerState();
                // The mask is 7. For example, state 8 (DEGRADE only) gives 0 and a blocking
                // result, while state 2 selects async. A RemoteException also leaves the result
                // false.
                if ((state & (FINISH | PROGRESS | HEADER)) > 0) {
                    ret = true;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return ret;
    }


}
