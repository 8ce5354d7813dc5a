/*
 * Tests DegradableNetwork, which sends over spdy when the httpdns.hosts system property gives a
 * host an address, and falls back to plain HTTP when that session fails or no usable address
 * exists. Each test starts local servers named spdy or http, whose answers show which route served
 * the request. It points the property at them or at a port from TestSupport.closedPort, then
 * checks status codes, bodies, isSpdy and the analytics log. The property and the DegradeHelper
 * caches outlive a single network, so the property is cleared in finally, and a fresh closed port
 * is used where a cached address would change the route.
 */
package anetwork.channel.degrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.aidl.ssl.adapter.ParcelableSslCallbackWrapper;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.ssl.ISslCallback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DegradableNetworkTest {

    /**
     * Binds the network service before constructing the DegradableNetwork and idles after, the
     * same order the cookie test uses; each test gets a new instance.
     */
    private static Network degradable() {
        TestSupport.bindNetworkService();
        Network network = new DegradableNetwork(RuntimeEnvironment.getApplication());
        TestSupport.idle();
        return network;
    }

    /** Answers every request with its name, the Host header it saw and the body, if any. */
    private static HttpServer server(final String name) throws IOException {
        return TestSupport.startServer("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(TestSupport.readBody(exchange), "UTF-8");
                TestSupport.reply(exchange, 200, (name + " " + exchange.getRequestHeaders().getFirst("Host")
                        + (body.isEmpty() ? "" : " " + body)).getBytes("UTF-8"));
            }
        });
    }

    private static int port(HttpServer server) {
        return server.getAddress().getPort();
    }

    private static String body(Response response) throws Exception {
        return response.getBytedata() == null ? null : new String(response.getBytedata(), "UTF-8");
    }

    private static void assertHttp(Response response) throws Exception {
        assertEquals(200, response.getStatusCode());
        // Only the prefix is checked because the rest carries the port and any echoed body; the
        // body is the failure message.
        assertTrue(body(response), body(response).startsWith("http "));
    }

    /** Analytics lines that hold the text. */
    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UTAdapterUtil")) {
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** A 0-RTT callback that hands out the given key and counts the times it is asked. */
    static class Ssl implements ISslCallback {
        final ParcelableSslPublickey key;
        int asked;
        Thread slow;

        Ssl(ParcelableSslPublickey key) {
            this.key = key;
        }

        public int sslMode() {
            if (Thread.currentThread() == slow) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            return 1;
        }

        public int putCertificate(byte[] certification, int seqnum) {
            return 0;
        }

        public ParcelableSslPublickey getPublicKey() {
            // Counted so tests can assert how many times the network fetched the key: once per
            // 0-RTT attempt, zero when none is made.
            asked++;
            return key;
        }
    }

    private static TestRequest request(String url, ISslCallback ssl) {
        TestRequest request = new TestRequest(url);
        request.setSslCallback(ssl);
        return request;
    }

    @Test
    public void hostWithoutSpdyAnswerGoesOverHttp() throws Exception {
        HttpServer http = server("http");
        try {
            Response response = degradable().syncSend(new TestRequest(TestSupport.url(http, "/plain")), null);
            assertEquals(200, response.getStatusCode());
            assertEquals("http 127.0.0.1:" + port(http), body(response));
            assertFalse(response.getStatisticData().isSpdy);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void hostWithSpdyAnswerGoesOverSpdyWithItsHostName() throws Exception {
        HttpServer spdy = server("spdy");
        // Entry format is host=ip:port:sslPort; here the plain port is the spdy server's and the
        // SSL port is 0, as degradeKeysAndCaches spells out.
        System.setProperty("httpdns.hosts", "spdy.test=127.0.0.1:" + port(spdy) + ":0");
        try {
            Response response = degradable().syncSend(new TestRequest("http://spdy.test/path"), null);
            assertEquals(200, response.getStatusCode());
            assertEquals("spdy spdy.test", body(response));
            assertTrue(response.getStatisticData().isSpdy);
        } finally {
            System.clearProperty("httpdns.hosts");
            spdy.stop(0);
        }
    }

    @Test
    public void failedSpdyIsDegradedToHttpSyncAndAsyncAndRemembered() throws Exception {
        HttpServer http = server("http");
        int refused = TestSupport.closedPort();
        // Spdy for localhost points at a closed port while the URL itself names the live http
        // server, so the spdy attempt fails and the degrade falls back to the URL.
        System.setProperty("httpdns.hosts", "localhost=127.0.0.1:" + refused + ":0");
        String url = "http://localhost:" + port(http) + "/d";
        try {
            Network network = degradable();
            Response response = network.syncSend(TestRequest.post(url, "item=desk&n=1".getBytes("UTF-8")), null);
            assertHttp(response);
            assertTrue(body(response), body(response).endsWith(" item=desk&n=1"));

            final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
            final CountDownLatch done = new CountDownLatch(1);
            // the sync request put its address into the degrade cache: the async one gets a new address
            int refused2 = TestSupport.closedPort();
            System.setProperty("httpdns.hosts", "localhost=127.0.0.1:" + refused2 + ":0");
            network.asyncSend(new TestRequest(url), null, null, new NetworkCallBack.FinishListener() {
                public void onFinished(NetworkEvent.FinishEvent event, Object context) {
                    codes.add(event.getHttpCode());
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Waits past the first callback so that a second onFinished, if one came, would be in
            // the list before it is checked for exactly one 200.
            Thread.sleep(200);
            assertEquals("[200]", codes.toString());
            int failures = count("spdy session failed");
            // One logged failure from the sync send and one from the async send.
            assertEquals(2, failures);

            assertHttp(network.syncSend(new TestRequest(url), null));
            // The third request uses refused2, which the async failure cached, so it goes straight
            // to HTTP without another spdy attempt and the failure count stays the same.
            assertEquals(failures, count("spdy session failed"));
        } finally {
            System.clearProperty("httpdns.hosts");
            http.stop(0);
        }
    }

    @Test
    public void zeroRttUsesTheCallbacksKeyAndDegradesOnlyHttpUrlsWithoutOne() throws Exception {
        HttpServer spdy = server("spdy");
        HttpServer http = server("http");
        try {
            Network network = degradable();
            // Port 0 plus an SSL port leaves only the 0-RTT route, pointed at the spdy server.
            System.setProperty("httpdns.hosts", "ssl.test=127.0.0.1:0:" + port(spdy));
            Ssl withKey = new Ssl(new ParcelableSslPublickey(new byte[] {1}, new byte[] {2}, 1, 0));
            Response response = network.syncSend(request("http://ssl.test/k", withKey), null);
            assertEquals("spdy ssl.test", body(response));
            // The key came from the callback exactly once, and the session reached the spdy
            // server.
            assertEquals(1, withKey.asked);

            // The SSL address is closed, so the key-less attempt fails; the URL is http, so it can
            // degrade to the live http server.
            System.setProperty("httpdns.hosts", "localhost=127.0.0.1:0:" + TestSupport.closedPort());
            Ssl noKey = new Ssl(null);
            // slow on the sending thread: the session fails and degrades before the send returns
            noKey.slow = Thread.currentThread();
            response = network.syncSend(request("http://localhost:" + port(http) + "/n", noKey), null);
            assertHttp(response);
            // The key was still asked for once, even though it was null and the request ended on
            // HTTP.
            assertEquals(1, noKey.asked);

            System.setProperty("httpdns.hosts", "ssl2.test=127.0.0.1:0:" + TestSupport.closedPort());
            response = network.syncSend(request("https://ssl2.test/n", new Ssl(null)), null);
            // An https URL has no HTTP fallback here: with no key and a closed SSL port, the sync
            // send ends with -11, and the async send below reports the same code.
            assertEquals(-11, response.getStatusCode());

            System.setProperty("httpdns.hosts", "ssl3.test=127.0.0.1:0:" + TestSupport.closedPort());
            final int[] code = {0};
            final CountDownLatch done = new CountDownLatch(1);
            network.asyncSend(request("https://ssl3.test/n", new Ssl(null)), null, null, new NetworkCallBack.FinishListener() {
                public void onFinished(NetworkEvent.FinishEvent event, Object context) {
                    code[0] = event.getHttpCode();
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(-11, code[0]);
        } finally {
            System.clearProperty("httpdns.hosts");
            spdy.stop(0);
            http.stop(0);
        }
    }

    @Test
    public void zeroRttWithoutSslPortSendsHttpUrlsOverHttpAndRefusesHttps() throws Exception {
        HttpServer http = server("http");
        // SSL port 0 leaves only the plain port, which is the http server itself.
        System.setProperty("httpdns.hosts", "localhost=127.0.0.1:" + port(http) + ":0");
        try {
            Network network = degradable();
            Ssl ssl = new Ssl(null);
            Response response = network.syncSend(request("http://localhost:" + port(http) + "/p", ssl), null);
            assertHttp(response);
            assertFalse(response.getStatisticData().isSpdy);

            response = network.syncSend(request("https://localhost:" + port(http) + "/s", ssl), null);
            // With no SSL port, an https request is refused at once: -1, no statistics, and
            // getPublicKey is never called.
            assertEquals(-1, response.getStatusCode());
            assertNull(response.getStatisticData());
            assertEquals(0, ssl.asked);
        } finally {
            System.clearProperty("httpdns.hosts");
            http.stop(0);
        }
    }

    // ---- rules underneath ----

    @Test
    public void degradeKeysAndCaches() throws Exception {
        System.setProperty("httpdns.hosts", "k.test=127.0.0.9:81:82,n.test=127.0.0.8:0:0");
        try {
            assertEquals("127.0.0.9:81", DegradeHelper.getDegradeKey(new URL("http://k.test/"), false));
            assertEquals("127.0.0.9:82", DegradeHelper.getDegradeKey(new URL("http://k.test/"), true));
            assertEquals("", DegradeHelper.getDegradeKey(new URL("http://n.test/"), false));
            assertEquals("", DegradeHelper.getDegradeKey(new URL("http://none.test/"), false));

            URL k = new URL("http://k.test/");
            // A host with a key needs no degrade until its key is cached; a host whose key is
            // empty always does, for both checks.
            assertFalse(DegradeHelper.isSpdyNeedDegrade(k, false));
            assertFalse(DegradeHelper.isSpdySslNeedDegrade(k, true));
            assertFalse(DegradeHelper.isSpdyNeedDegrade(k, true));
            assertFalse(DegradeHelper.isSpdySslNeedDegrade(k, false));
            assertTrue(DegradeHelper.isSpdyNeedDegrade(new URL("http://n.test/"), false));
            assertTrue(DegradeHelper.isSpdySslNeedDegrade(new URL("http://n.test/"), true));

            DegradeHelper.saveSpdyDegradeCache("", true);
            DegradeHelper.saveSpdyDegradeCache("127.0.0.9:81", true);
            assertTrue(DegradeHelper.isSpdyNeedDegrade(k, false));
            assertFalse(DegradeHelper.isSpdySslNeedDegrade(k, true));
            DegradeHelper.saveSpdySslDegradeCache("127.0.0.9:82", true);
            assertTrue(DegradeHelper.isSpdySslNeedDegrade(k, true));
        } finally {
            System.clearProperty("httpdns.hosts");
        }
    }

    /**
     * Stub future that always reports done and answers get with a fixed status code, optionally
     * running a hook first.
     */
    static class Fixed extends ParcelableFuture.Stub {
        final NetworkResponse response;
        Runnable during;

        Fixed(int code) {
            response = new NetworkResponse(code);
        }

        public boolean cancel(boolean b) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }

        public NetworkResponse get(long timeout) {
            // The hook runs inside get, letting a test change the FutureResult's delegate while it
            // is waiting on this one.
            if (during != null) {
                during.run();
            }
            return response;
        }
    }

    @Test
    public void futureResultRepeatsOnARefreshedDelegate() throws Exception {
        assertNull(new FutureResult(null).get(10));
        final FutureResult result = new FutureResult(new Fixed(1));
        assertEquals(1, result.get(10).getStatusCode());

        final Fixed http = new Fixed(2);
        Fixed spdy = new Fixed(-11);
        spdy.during = new Runnable() {
            public void run() {
                result.refreshDelegate(http);
            }
        };
        result.setDelegate(spdy);
        // The spdy future answers -11, but during its get the delegate is refreshed to the http
        // future, so the result is 2, not -11, and stays 2 on the next call.
        assertEquals(2, result.get(10).getStatusCode());
        assertEquals(2, result.get(10).getStatusCode());
    }

    @Test
    public void sslWrapperAsksTheCallbackUntilAModeIsSet() throws Exception {
        final int[] mode = {1};
        ParcelableSslCallbackWrapper wrapper = new ParcelableSslCallbackWrapper(new Ssl(null) {
            public int sslMode() {
                return mode[0];
            }
        });
        assertEquals(1, wrapper.getSslMode());
        mode[0] = 0;
        // While no mode is set, the wrapper asks the callback each time, so the change from 1 to 0
        // shows through.
        assertEquals(0, wrapper.getSslMode());
        wrapper.setSslMode(1);
        // After setSslMode(1) the wrapper returns 1, although the callback now says 0.
        assertEquals(1, wrapper.getSslMode());

        ParcelableSslCallbackWrapper none = new ParcelableSslCallbackWrapper(null);
        assertEquals(0, none.getSslMode());
        assertNull(none.getPublicKey());
    }

    @Test
    public void publicKeyCrossesAParcel() {
        ParcelableSslPublickey[] keys = {
            new ParcelableSslPublickey(new byte[] {1, 2, 3}, new byte[] {4, 5}, 7, 9),
            new ParcelableSslPublickey(null, null, 3, -1),
            new ParcelableSslPublickey(new byte[0], new byte[] {6}, 1, 0)};
        for (ParcelableSslPublickey key : keys) {
            Parcel parcel = Parcel.obtain();
            key.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            ParcelableSslPublickey back = ParcelableSslPublickey.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // A null or empty module comes back as null; the exponent, including null, and both
            // ints come back as written.
            assertArrayEquals(key.module == null || key.module.length == 0 ? null : key.module, back.module);
            assertArrayEquals(key.exponent, back.exponent);
            assertEquals(key.versionSeqNum, back.versionSeqNum);
            assertEquals(key.errorCode, back.errorCode);
        }
    }
}
