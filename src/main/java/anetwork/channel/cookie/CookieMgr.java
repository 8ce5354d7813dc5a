/*
 * Sets up the WebView cookie store on a background thread so that onCreate returns at once; a null
 * context does nothing.
 */
package anetwork.channel.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieMgr {
	
	public static void onCreate(final Context ctx) {
		if (ctx == null) {
			return;
		}
		new Thread(new Runnable() {  
			@Override  
			public void run() {  
				CookieSyncManager.createInstance(ctx);
				CookieManager.getInstance().setAcceptCookie(true);
				CookieManager.getInstance().removeExpiredCookie();
			}
		}, "COOKIEMGR_INIT_THREAD").start();
	}

}
