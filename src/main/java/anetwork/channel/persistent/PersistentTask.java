/*
 * Opens the main stream of a persistent link using the config, repeater and statistics fields it
 * inherits from Task.
 */
package anetwork.channel.persistent;

import android.os.Handler;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.anet.AEngine;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Task;

/**
 * 长链接主流任务
 */
public class PersistentTask extends Task {

    public PersistentTask(RequestConfig config, ParcelableObject context, Handler handler,
            ParcelableNetworkListener listener) {
        super(config, context, handler, listener);
    }

    /**
     * 发起主流并开始心跳。用sendSocket而不是send，send会再次要求建立主流
     */
    public PersistentResult createMainSession() {
        // The same result object is handed to sendSocket and returned, so the caller holds what
        // the send reports to. The heartbeat starts only after sendSocket has returned.
        PersistentResult result = new PersistentResult(config, repeater, statistcs);
        AEngine.sendSocket(config, result);
        result.startHeartBeat();
        return result;
    }
}
