/*
 * Routes each data chunk of the main stream to listeners registered in
 * RemoteMessageListenerCenter. Listener lists are copied under the lock on listenerMap before any
 * callout. The remote calls then run without holding that lock, and registrations changed
 * meanwhile do not disturb the loop.
 */
package anetwork.channel.persistent;

import android.os.RemoteException;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.aidl.ParcelableMsgListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.TBSdkLog;

/**
 * 分发主流上的消息。每片数据是一条UTF-8消息 "KEY:内容"，内容交给KEY和ALL的listener；没有':'的消息整条交给ALL的listener
 */
public class MessageDispatcher implements NetworkCallBack.ProgressListener {

    private static final String TAG = "ANet.MessageDispatcher";

    @Override
    public void onDataReceived(NetworkEvent.ProgressEvent progressEvent, Object userContext) {
        String msg;
        try {
            msg = new String(progressEvent.getBytedata(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            TBSdkLog.e(TAG, "decode message error", e);
            return;
        }
        // Splits at the first ':' only, so 'push:a:b' gives key 'push' and message 'a:b'.
        int index = msg.indexOf(':');
        if (index >= 0) {
            String key = msg.substring(0, index);
            msg = msg.substring(index + 1);
            // A key equal to ALL, in any letter case, is skipped here, so ALL listeners get the
            // message once, from the call below, not twice.
            if (!RemoteMessageListenerCenter.KEY_ALL.equalsIgnoreCase(key)) {
                dispatch(RemoteMessageListenerCenter.getUserListenerList(key), msg);
            }
        }
        dispatch(RemoteMessageListenerCenter.getUserListenerList(RemoteMessageListenerCenter.KEY_ALL), msg);
    }

    private void dispatch(List<ParcelableMsgListener> listeners, String msg) {
        if (listeners == null) {
            return;
        }
        List<ParcelableMsgListener> copy;
        synchronized (RemoteMessageListenerCenter.listenerMap) {
            // The copy is taken under the lock so the list is not read while it changes. A
            // listener whose remote call fails is logged and the rest still receive the message.
            copy = new ArrayList<ParcelableMsgListener>(listeners);
        }
        for (ParcelableMsgListener listener : copy) {
            try {
                listener.onMsg(msg);
            } catch (RemoteException e) {
                TBSdkLog.e(TAG, "onMsg error", e);
            }
        }
    }
}
