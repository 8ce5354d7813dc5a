/*
 * Keeps process-wide network settings that init fills once: it stores the application context,
 * then starts the network-status listener, the cookie manager and the DNS manager in that order.
 * Other classes read the context from here, and the SSL getters return null until something sets
 * them.
 */
package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.cookie.CookieMgr;
import anetwork.channel.dns.DnsMgr;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * 网络库全局设置，各通道创建时初始化一次
 */
public class NetworkSdkSetting {

    public static Context context;

    /**
     * Set only after every start-up step has returned, so an exception in any step leaves it false
     * and the next init call runs all steps again.
     */
    private static boolean isInit = false;

    private static SSLSocketFactory sslSocketFactory;

    private static HostnameVerifier hostnameVerifier;

    public static synchronized void init(Context ctx) {
        // A null context returns without marking init done, so a later call with a real context
        // still initializes.
        if (isInit || ctx == null) {
            return;
        }
        // The application context, not the caller's, is kept in the static field, so it never
        // holds on to an activity.
        context = ctx.getApplicationContext();
        NetworkStatusHelper.startListener(context);
        CookieMgr.onCreate(context);
        DnsMgr.init(context);
        isInit = true;
    }

    /**
     * @return 全局的SSLSocketFactory，未设置时为null
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * @return 全局的HostnameVerifier，未设置时为null
     */
    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
