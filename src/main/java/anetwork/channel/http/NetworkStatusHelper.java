/*
 * Tracks the device's connection type in one volatile field. startListener registers a receiver
 * for connectivity broadcasts and also checks at once; each check maps the active network to a
 * NetworkStatus. Only a change of value is logged and pushed to AEngine.upNetWorkType, so repeated
 * broadcasts with the same state cost nothing further. The proxy methods read the system's default
 * proxy directly and do not depend on the listener.
 */
package anetwork.channel.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import anetwork.channel.anet.AEngine;

import mtopsdk.common.util.TBSdkLog;

import org.apache.http.HttpHost;

/**
 * 网络状态，随系统的网络变化广播更新
 */
@SuppressWarnings("deprecation")
public class NetworkStatusHelper {

    private static final String TAG = "ANet.NetworkStatusHelper";

    public enum NetworkStatus {
        NONE, // 尚未获取
        NO, // 无网络
        GPRS,
        EDGE,
        CDMA,
        G3,
        WIFI
    }

    /**
     * Starts at NONE until the first check. It is volatile because broadcasts update it on the
     * main thread while request threads read it.
     */
    private static volatile NetworkStatus status = NetworkStatus.NONE;

    /**
     * 注册网络变化监听，并读取当前状态
     */
    public static void startListener(Context context) {
        // The receiver is anonymous and never kept, so it stays registered for the life of the
        // context, and each call to startListener adds another one.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkNetworkStatus(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reads the state once now, because no broadcast may arrive until the network next
        // changes.
        checkNetworkStatus(context);
    }

    private static void checkNetworkStatus(Context context) {
        // Defaults to NO, so a missing network, a disconnected one or any exception while asking
        // all report no network.
        NetworkStatus newStatus = NetworkStatus.NO;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                newStatus = toStatus(info);
            }
        } catch (Exception e) {
            TBSdkLog.e(TAG, "checkNetworkStatus error", e);
        }
        // Only real changes go on: two WIFI broadcasts in a row give one update, while the first
        // check always updates because it moves away from NONE.
        if (newStatus != status) {
            TBSdkLog.i(TAG, "network status: " + status + " -> " + newStatus);
            status = newStatus;
            AEngine.upNetWorkType(newStatus);
        }
    }

    private static NetworkStatus toStatus(NetworkInfo info) {
        // Wi-Fi is decided by type before the subtype is read. Any other connected network is
        // judged by its mobile subtype, and unlisted subtypes such as LTE count as G3.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkStatus.WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkStatus.GPRS;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkStatus.EDGE;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkStatus.CDMA;
            default:
                return NetworkStatus.G3;
        }
    }

    public static NetworkStatus getStatus() {
        return status;
    }

    public static String getNetType() {
        return status.name();
    }

    /**
     * @return 系统是否设置了代理
     */
    public static boolean IsProxy() {
        // True whenever the system reports a default proxy host, whether or not that proxy is
        // reachable.
        return Proxy.getDefaultHost() != null;
    }

    /**
     * @return 系统设置的代理，未设置时为null
     */
    public static HttpHost getHttpsProxyInfo() {
        String host = Proxy.getDefaultHost();
        return host == null ? null : new HttpHost(host, Proxy.getDefaultPort());
    }
}
