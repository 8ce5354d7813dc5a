/*
 * Checks that creating a NetworkProxy turns on cookie acceptance in the WebView CookieManager, and
 * that a Set-Cookie header from a response is then stored for the request URL. A local server
 * answers every path with sid=42. The test binds the service, builds the proxy, waits for the
 * setup thread to turn cookies on, then sends one sync request and reads the cookie back.
 */
package anetwork.channel.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import anetwork.channel.Network;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.adapter.NetworkProxy;

import com.sun.net.httpserver.HttpServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One method only: cookie setup runs once, at the first delegate. */
@RunWith(RobolectricTestRunner.class)
public class CookieMgrTest {

    @Test
    public void initSetsUpCookiesThatResponsesFill() throws Exception {
        // Robolectric makes its CookieManager on first use without a lock: make it here, before
        // the setup thread, so both threads use the same one
        CookieManager.getInstance();
        HttpServer server = TestSupport.startServer("/", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            TestSupport.reply(exchange, 200, "ok".getBytes("UTF-8"));
        });
        try {
            TestSupport.bindNetworkService();
            Network network = new NetworkProxy(RuntimeEnvironment.getApplication(), 0);
            TestSupport.idle();
            // the setup runs on its own thread
            for (int i = 0; i < 600 && !CookieManager.getInstance().acceptCookie(); i++) {
                Thread.sleep(50);
            }
            assertTrue(CookieManager.getInstance().acceptCookie());
            assertNotNull(CookieSyncManager.getInstance());

            String url = TestSupport.url(server, "/c");
            assertEquals(200, network.syncSend(new TestRequest(url), null).getStatusCode());
            String cookie = CookieManager.getInstance().getCookie(url);
            // The cookie string is the failure message, so a missing or different value shows what
            // was stored.
            assertTrue(cookie, cookie != null && cookie.contains("sid=42"));
        } finally {
            server.stop(0);
        }
    }
}
