/*
 * Keeps remote message listeners grouped under upper-cased keys, with the key ALL standing for
 * every message. Adding under ALL first removes that listener from every key, and adding under
 * another key is skipped when the listener is already under ALL, so an ALL listener is held only
 * once. Lookups upper-case the key, and removal matches listeners through equalListener rather
 * than object equality.
 */
package anetwork.channel.persistent;

import android.os.RemoteException;

import anetwork.channel.aidl.ParcelableMsgListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mtopsdk.common.util.TBSdkLog;

public class RemoteMessageListenerCenter {
    private static final String TAG = "ANet.RemoteMessageListenerCenter";
    /** key-ALL 表示监听所有的内容 */
    static HashMap<String, ArrayList<ParcelableMsgListener>> listenerMap = new HashMap<String, ArrayList<ParcelableMsgListener>>();

    /**
     * Upper-casing makes any spelling of "all" land on this key.
     */
    public static final String KEY_ALL = "ALL";

    public static void addListener(ParcelableMsgListener listener, String key) {
        if (key == null || listener == null) {
            return;
        }

        // Keys are stored upper-cased so "msg" and "MSG" share one list.
        key = key.toUpperCase();

        if (!KEY_ALL.equalsIgnoreCase(key)) {

            synchronized (listenerMap) {
                ArrayList<ParcelableMsgListener> list = listenerMap.get(KEY_ALL);
                // contains uses equals here, while removeListener below compares with
                // equalListener.
                if (list != null && list.contains(listener)) {
                    return;
                }
            }

        } else {
            // Removal runs before the add below, so the listener ends up only in the ALL list.
            removeListener(listener);
        }

        synchronized (listenerMap) {
            ArrayList<ParcelableMsgListener> reqListenerList = listenerMap.get(key);

            if (reqListenerList == null) {
                reqListenerList = new ArrayList<ParcelableMsgListener>();
            }

            // The same listener is not added twice under one key.
            if (!reqListenerList.contains(listener)) {
                reqListenerList.add(listener);
            }
            listenerMap.put(key, reqListenerList);
        }

        TBSdkLog.i(TAG, "[addListener] listenerMap:" + listenerMap);

    }

    public static ArrayList<ParcelableMsgListener> getUserListenerList(String key) {
        if (key == null) {
            return null;
        }
        ArrayList<ParcelableMsgListener> reqListenerList;

        synchronized (listenerMap) {
            // The list held in the map itself is returned, or null for an unknown key.
            reqListenerList = listenerMap.get(key.toUpperCase());
        }
        return reqListenerList;
    }

    public static void removeListener(ParcelableMsgListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenerMap) {
            Iterator<String> it = listenerMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();

                ArrayList<ParcelableMsgListener> reqListenerList = listenerMap.get(key);
                // 删除某一个listener时,判断多个关联的
                if (reqListenerList != null) {
                    // Entries are matched with equalListener, a remote call; a RemoteException for
                    // one entry is printed and the loop goes on to the next.
                    Iterator<ParcelableMsgListener> it2 = reqListenerList.iterator();
                    while (it2.hasNext()) {
                        ParcelableMsgListener item = it2.next();
                        try {
                            if (item.equalListener(listener)) {
                                TBSdkLog.e(TAG, item + "删除listener:" + listener);
                                it2.remove();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Lists left empty stay in the map under their key.
                if (reqListenerList != null) {
                    TBSdkLog.i(TAG, key + " " + " 前listeners" + reqListenerList.size());
                }
                if (reqListenerList != null) {
                    TBSdkLog.i(TAG, "后listeners" + reqListenerList.size());
                }

                TBSdkLog.i(TAG, "[removeListener]" + listenerMap);
            }
        }

    }

}
