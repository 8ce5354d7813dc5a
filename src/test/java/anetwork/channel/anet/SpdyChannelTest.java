/*
 * Exercises ANetwork's SPDY channel end to end against local servers, then checks lower-level
 * rules directly. The end-to-end tests bind the service and build a network through aNetwork. They
 * then send either to HttpServer instances from serve or to raw sockets from raw, when the reply
 * must be malformed, slow or silent. Results are read from status codes, Recorder events and
 * Robolectric's captured logs. The later tests build AsyncResult, SpdyConnection, ResponseHelper,
 * DelayTaskMgr and AEngine's agent lookup directly to pin the finish, degrade, length and reuse
 * rules.
 */
package anetwork.channel.anet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.android.spdy.SpdyStatusCode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SpdyChannelTest {

    /**
     * Each call binds the service again and builds a new network, so a test that calls it twice
     * gets two separate instances.
     */
    private static Network aNetwork() {
        TestSupport.bindNetworkService();
        Network network = new ANetwork(RuntimeEnvironment.getApplication());
        TestSupport.idle();
        return network;
    }

    /**
     * headers are flat name and value pairs: passing 'Content-Encoding', 'gzip' adds one header.
     * An odd count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static HttpServer serve(final int code, final byte[] body, final String... headers) throws IOException {
        return TestSupport.startServer("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                for (int i = 0; i < headers.length; i += 2) {
                    exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
                }
                TestSupport.reply(exchange, code, body);
            }
        });
    }

    /** A server on 127.0.0.1 that reads one request head and lets the handler answer on the socket. */
    interface Raw {
        void answer(Socket socket) throws Exception;
    }

    private static ServerSocket raw(final Raw raw) throws IOException {
        // Backlog of 5 on loopback, but only one connection is ever accepted. The daemon thread
        // keeps a hung answer from holding the test JVM open.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    int matched = 0;
                    // Matches bytes against '\r\n\r\n' to find the end of the request head. A
                    // stray '\r' restarts the match at 1, so '\r\r\n\r\n' still ends it. Any
                    // request body is left unread.
                    while (matched < 4) {
                        int c = in.read();
                        if (c < 0) {
                            // End of stream before the head is complete ends the thread without an
                            // answer.
                            return;
                        }
                        matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
                    }
                    raw.answer(socket);
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Records every listener event as text, in arrival order. */
    static class Recorder implements NetworkCallBack.FinishListener, NetworkCallBack.ProgressListener,
            NetworkCallBack.ResponseCodeListener {
        /**
         * Synchronized because callbacks can arrive on threads other than the test's, while the
         * test thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * headers opens at the first response code and finished opens at the finish event. Tests
         * await these latches with timeouts instead of sleeping.
         */
        final CountDownLatch headers = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        NetworkEvent.FinishEvent finish;

        public boolean onResponseCode(int code, Map<String, List<String>> h, Object context) {
            events.add("code " + code);
            headers.countDown();
            return true;
        }

        public void onDataReceived(NetworkEvent.ProgressEvent event, Object context) {
            // Records index, total and text, e.g. 'data 1 5 hello' for one five-byte chunk.
            events.add("data " + event.getIndex() + " " + event.getTotal() + " " + new String(event.getBytedata()));
        }

        public void onFinished(NetworkEvent.FinishEvent event, Object context) {
            finish = event;
            events.add("finish " + event.getHttpCode());
            finished.countDown();
        }
    }

    @Test
    public void syncGetAndPostCarryHeadersAgentAndBody() throws Exception {
        final Map<String, String> seen = new HashMap<String, String>();
        HttpServer server = TestSupport.startServer("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String m = exchange.getRequestMethod();
                seen.put(m + " x-test", exchange.getRequestHeaders().getFirst("X-Test"));
                seen.put(m + " query", exchange.getRequestURI().getRawQuery());
                seen.put(m + " agent", exchange.getRequestHeaders().getFirst("User-Agent"));
                seen.put(m + " body", new String(TestSupport.readBody(exchange), "UTF-8"));
                exchange.getResponseHeaders().add("X-Reply", "r");
                TestSupport.reply(exchange, 202, ("got " + m).getBytes("UTF-8"));
            }
        });
        // The test expects the User-Agent to come from this property. It is cleared in finally so
        // other tests keep the default.
        System.setProperty("xstate.ua", "test-agent");
        try {
            Network network = aNetwork();
            TestRequest get = new TestRequest(TestSupport.url(server, "/get?brand=acme"));
            get.addHeader("X-Test", "t1");
            get.setParams(Collections.singletonList(new anetwork.channel.Param("size", "L")));
            Response response = network.syncSend(get, null);
            assertEquals(202, response.getStatusCode());
            // Header names come back lower-cased, so X-Reply is read as x-reply, and its value
            // list prints as [r].
            assertEquals("[r]", String.valueOf(response.getConnHeadFields().get("x-reply")));
            assertArrayEquals("got GET".getBytes("UTF-8"), response.getBytedata());
            assertEquals("t1", seen.get("GET x-test"));
            // Params are joined to the URL's existing query with '&', so brand=acme plus size=L
            // gives brand=acme&size=L.
            assertEquals("brand=acme&size=L", seen.get("GET query"));
            assertEquals("test-agent", seen.get("GET agent"));

            // The POST reuses the same network, and the handler's map keeps both requests' data
            // apart under keys prefixed by method.
            response = network.syncSend(TestRequest.post(TestSupport.url(server, "/post"), "a=1&b=2".getBytes("UTF-8")), null);
            assertEquals(202, response.getStatusCode());
            assertArrayEquals("got POST".getBytes("UTF-8"), response.getBytedata());
            assertEquals("a=1&b=2", seen.get("POST body"));
        } finally {
            System.clearProperty("xstate.ua");
            server.stop(0);
        }
    }

    @Test
    public void gzipBodyComesBackDecoded() throws Exception {
        // a short text, and one whose gzip form is longer than one 4096-byte read
        char[] letters = new char[24000];
        // A fixed seed gives the same letters on every run. Random letters compress poorly, so
        // 24000 of them stay well above 4096 bytes after gzip.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < letters.length; i++) {
            letters[i] = (char) ('a' + random.nextInt(26));
        }
        for (String text : new String[] {"plain text", new String(letters)}) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(text.getBytes("UTF-8"));
            gzip.close();
            HttpServer server = serve(200, zipped.toByteArray(), "Content-Encoding", "gzip");
            try {
                Response response = aNetwork().syncSend(new TestRequest(TestSupport.url(server, "/gz")), null);
                assertEquals(200, response.getStatusCode());
                // The body must equal the original text, so the library has inflated the gzip
                // data, across several reads for the long text.
                assertArrayEquals(text.getBytes("UTF-8"), response.getBytedata());
                // Once the body is decoded the content-encoding header is gone, so callers do not
                // try to decode it a second time.
                assertNull(response.getConnHeadFields().get("content-encoding"));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void asyncListenersGetCodeDataAndFinishInOrder() throws Exception {
        HttpServer server = serve(200, "hello".getBytes("UTF-8"));
        try {
            Recorder recorder = new Recorder();
            aNetwork().asyncSend(new TestRequest(TestSupport.url(server, "/a")), null, null, recorder);
            assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
            // Both content and order are checked: the code comes first, then one data event with
            // index 1 and total 5, then the finish.
            assertEquals("[code 200, data 1 5 hello, finish 200]", recorder.events.toString());
            // The finish carries statistics even on success.
            assertNotNull(recorder.finish.getStatisticData());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void secondRequestReusesTheOpenSession() throws Exception {
        HttpServer server = serve(200, "ok".getBytes("UTF-8"));
        try {
            Network network = aNetwork();
            assertEquals(200, network.syncSend(new TestRequest(TestSupport.url(server, "/1")), null).getStatusCode());
            assertEquals(200, network.syncSend(new TestRequest(TestSupport.url(server, "/2")), null).getStatusCode());
            List<String> sessions = new ArrayList<String>();
            // Reuse is proved from the engine's log. Each send logs its session, and both entries
            // must name the same SpdySession object.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANet.AEngine")) {
                if (item.msg.startsWith("[send socket]")) {
                    // Keeps the text from 'session :' onward, which holds the session object's
                    // printed identity.
                    sessions.add(item.msg.substring(item.msg.indexOf("session :")));
                }
            }
            assertEquals(2, sessions.size());
            assertTrue(sessions.get(0).contains("SpdySession@"));
            assertEquals(sessions.get(0), sessions.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedPortAndBrokenStreamGiveSessionAndStreamErrors() throws Exception {
        Network network = aNetwork();
        // Nothing listens on the port, so the session cannot open and the request ends with -11.
        assertEquals(-11, network.syncSend(new TestRequest("http://127.0.0.1:" + TestSupport.closedPort() + "/"), null).getStatusCode());

        ServerSocket server = raw(new Raw() {
            public void answer(Socket socket) throws Exception {
                // The reply promises 100 bytes, sends the 9 of 'only part' and closes. The stream
                // breaks mid-body and the request ends with -9.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nonly part".getBytes("UTF-8"));
                socket.close();
            }
        });
        try {
            assertEquals(-9, network.syncSend(new TestRequest("http://127.0.0.1:" + server.getLocalPort() + "/"), null).getStatusCode());
        } finally {
            server.close();
        }
    }

    @Test
    public void cancelBeforeTheAnswerGivesMinus5AndResetsTheStream() throws Exception {
        ServerSocket server = raw(new Raw() {
            public void answer(Socket socket) throws Exception {
                // Sends the head and 5 of 100 body bytes, then keeps the socket open for 3 s so
                // the request is still running when cancelled.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nfirst".getBytes("UTF-8"));
                Thread.sleep(3000);
                socket.close();
            }
        });
        try {
            Recorder recorder = new Recorder();
            Future<Response> future = aNetwork().asyncSend(new TestRequest("http://127.0.0.1:" + server.getLocalPort() + "/"),
                    null, null, recorder);
            // Cancels only after the headers arrive, so the cancel hits a live stream.
            assertTrue(recorder.headers.await(10, TimeUnit.SECONDS));
            assertTrue(future.cancel(true));
            assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
            // Cancelling finishes the listener with -5 instead of leaving it waiting for the body.
            assertEquals(-5, recorder.finish.getHttpCode());
            assertTrue(future.isCancelled());
            // the reset closes the stream at once: the SPDY layer reports it before the server ends the body
            boolean closed = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANet.ACallback")) {
                // |= stays true once any log entry matches.
                closed |= item.msg.startsWith("[spdyStreamCloseCallback]");
            }
            assertTrue(closed);
        } finally {
            server.close();
        }
    }

    @Test
    public void offlineSessionFailureFinishesWithoutDegrade() throws Exception {
        Network network = aNetwork();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so finally can restore it and announce it with a
        // broadcast.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the status check report NO.
        shadowOf(cm).setActiveNetworkInfo(null);
        // each test has a new application, and the library listens on the first one: listen on this one too
        NetworkStatusHelper.startListener(app);
        try {
            Response response = network.syncSend(new TestRequest("http://127.0.0.1:" + TestSupport.closedPort() + "/"), null);
            // With no network the session failure still ends at -11, and the check below requires
            // that no degrade event was logged.
            assertEquals(-11, response.getStatusCode());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UTAdapterUtil")) {
                assertFalse(item.msg, item.msg.contains("Page_Net_Degrade"));
            }
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            // The broadcast makes the listeners read the restored network so later tests start
            // online, and idle delivers it.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.idle();
        }
    }

    /** A server that takes one request and never answers; once asked, the clock passes the 20 s watchdog. */
    private static ServerSocket silentPastTheWatchdog() throws IOException {
        final CountDownLatch asked = new CountDownLatch(1);
        ServerSocket server = raw(new Raw() {
            public void answer(Socket socket) throws Exception {
                asked.countDown();
                Thread.sleep(30000);
                socket.close();
            }
        });
        // Waits until the request has reached the server, plus 200 ms, then moves Robolectric's
        // system clock 21 s forward. The watchdog fires on that shifted time instead of after a
        // real 20 s wait.
        Thread clock = new Thread(new Runnable() {
            public void run() {
                try {
                    // If no request arrives within 10 s, the clock is advanced anyway.
                    asked.await(10, TimeUnit.SECONDS);
                    Thread.sleep(200);
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
                } catch (InterruptedException ignored) {
                }
            }
        });
        clock.start();
        return server;
    }

    @Test
    public void watchdogFinishesASilentRequestWithMinus10() throws Exception {
        Network network = aNetwork();
        ServerSocket server = silentPastTheWatchdog();
        try {
            long start = System.currentTimeMillis();
            Response response = network.syncSend(new TestRequest("http://127.0.0.1:" + server.getLocalPort() + "/"), null);
            assertEquals(-10, response.getStatusCode());
            // Under 15 s of real time shows that the finish came from the shifted clock, well
            // before the server's 30 s close.
            assertTrue(System.currentTimeMillis() - start < 15000);
        } finally {
            server.close();
        }
        // A new server and clock are needed for the async path, because each clock thread advances
        // only once.
        server = silentPastTheWatchdog();
        try {
            Recorder recorder = new Recorder();
            network.asyncSend(new TestRequest("http://127.0.0.1:" + server.getLocalPort() + "/"), null, null, recorder);
            assertTrue(recorder.finished.await(10, TimeUnit.SECONDS));
            assertEquals(-10, recorder.finish.getHttpCode());
        } finally {
            server.close();
        }
    }

    // ---- rules underneath ----

    @Test
    public void aTaskThatThrowsLeavesTheWatchdogQueueRunning() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // The first task throws, and the sleep lets it run before the second task is queued. The
        // second task must still run, so one failure does not stop the queue.
        DelayTaskMgr.sendTask(new Task(() -> {
            throw new IllegalStateException("task fails");
        }));
        Thread.sleep(500);
        DelayTaskMgr.sendTask(new Task(ran::countDown));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void spdyConnectionKeepsEveryChunkAndHasNoValueForAMissingHeader() throws Exception {
        SpdyConnection conn = new SpdyConnection(new java.net.URL("http://127.0.0.1:1/"));
        SpdyConnection.SpdyCallback callback = conn.new SpdyCallback();
        // A response with an empty header map: a missing name then reads as null.
        callback.spdyOnStreamResponse(null, 1, new HashMap<String, List<String>>(), null);
        assertNull(conn.getHeaderField("x-missing"));
        // Two chunks arrive, the second marked final. A single read of the input stream must then
        // return all four bytes, 'abcd'.
        callback.spdyDataChunkRecvCB(null, false, 1, "ab".getBytes("UTF-8"), 2, null);
        callback.spdyDataChunkRecvCB(null, true, 1, "cd".getBytes("UTF-8"), 2, null);
        byte[] body = new byte[8];
        assertEquals("abcd", new String(body, 0, conn.getInputStream().read(body), "UTF-8"));
    }

    /** An AsyncResult whose Repeater reports to a recording listener; onDegrade answers as told. */
    static class Probe extends ParcelableNetworkListener.Stub {
        /**
         * Degrade and finish calls, in the order the library made them.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final boolean degrades;

        Probe(boolean degrades) {
            this.degrades = degrades;
        }

        AsyncResult result() {
            RequestConfig config = new RequestConfig(new ParcelableRequest(new TestRequest("http://127.0.0.1:1/")),
                    RequestConfig.PROTOCOL_SPDY_3);
            // The Repeater forwards results to this stub, so calls shows exactly what AsyncResult
            // reported.
            return new AsyncResult(config, new Repeater(null, null, this, config), new Statistics(config));
        }

        public void onDataReceived(DefaultProgressEvent event, ParcelableObject context) {
        }

        public void onFinished(DefaultFinishEvent event, ParcelableObject context) {
            calls.add("finish " + event.getHttpCode());
        }

        public boolean onResponseCode(int code, ParcelableHeader header, ParcelableObject context) {
            return true;
        }

        public byte getListenerState() {
            return 1;
        }

        public boolean onDegrade(int errorCode, String host, String ip, int port) {
            calls.add("degrade " + errorCode);
            // The return value answers the degrade offer. As the refused case below shows, false
            // makes the request finish with its own error code.
            return degrades;
        }

        List<String> settled() throws InterruptedException {
            // Waits 300 ms for deliveries that may run on another thread, then returns the calls.
            Thread.sleep(300);
            return calls;
        }
    }

    @Test
    public void sessionErrorsSortIntoDegradableAndDirectFailures() throws Exception {
        // These four codes, -1234 included, are offered for degrade, and an accepted offer
        // finishes nothing.
        for (int error : new int[] {-2001, -2021, -2030, -1234}) {
            Probe probe = new Probe(true);
            probe.result().spdySessionFailedError(null, error, null);
            assertEquals("[degrade " + error + "]", probe.settled().toString());
        }
        Probe direct = new Probe(true);
        // -2002 finishes at once with -11 and makes no degrade offer.
        direct.result().spdySessionFailedError(null, -2002, null);
        assertEquals("[finish -11]", direct.settled().toString());

        Probe refused = new Probe(false);
        refused.result().spdySessionFailedError(null, -2001, null);
        // A refused offer is followed by a finish with -11.
        assertEquals("[degrade -2001, finish -11]", refused.settled().toString());
    }

    @Test
    public void bodyLengthPrefersMBinThenMresThenContentLength() {
        Map<String, List<String>> h = new HashMap<String, List<String>>();
        // Without any length header the result is 0.
        assertEquals(0, ResponseHelper.parseBodyLength(h));
        h.put("content-length", Collections.singletonList("500"));
        assertEquals(500, ResponseHelper.parseBodyLength(h));
        // An unparsable m-bin-length is passed over, so content-length's 500 still counts.
        h.put("m-bin-length", Collections.singletonList("x"));
        assertEquals(500, ResponseHelper.parseBodyLength(h));
        h.put("mres-length", Collections.singletonList("300"));
        // Precedence runs m-bin-length, then mres-length, then content-length, and the highest
        // valid one wins: 300 beats 500, and then 200 beats 300.
        assertEquals(300, ResponseHelper.parseBodyLength(h));
        h.put("m-bin-length", Collections.singletonList("200"));
        assertEquals(200, ResponseHelper.parseBodyLength(h));
    }

    @Test
    public void aRequestFinishesAtMostOnce() throws Exception {
        Probe probe = new Probe(false);
        AsyncResult result = probe.result();
        // The first close, with cancel status, finishes with -5. The later close, session failure,
        // doFinish and cancel all find the request finished and report nothing more.
        result.spdyStreamCloseCallback(null, 1, SpdyStatusCode.SPDY_CANCEL, null, null);
        result.spdyStreamCloseCallback(null, 1, SpdyStatusCode.SPDY_OK, null, null);
        result.spdySessionFailedError(null, -2002, null);
        result.doFinish();
        result.cancel(true);
        assertEquals("[finish -5]", probe.settled().toString());

        probe = new Probe(false);
        result = probe.result();
        // A cancel first finishes with -5, and an error close afterwards adds no second finish.
        result.cancel(true);
        result.spdyStreamCloseCallback(null, 1, SpdyStatusCode.SPDY_INTERNAL_ERROR, null, null);
        assertEquals("[finish -5]", probe.settled().toString());
    }

    @Test
    public void engineKeepsOneAgentPerProtocolAndSslMode() throws Exception {
        // getAgent is private, so reflection is used to read the agent the engine keeps for a
        // config.
        java.lang.reflect.Method getAgent = AEngine.class.getDeclaredMethod("getAgent", RequestConfig.class);
        getAgent.setAccessible(true);
        TestRequest ssl = new TestRequest("http://127.0.0.1:1/");
        // sslMode 1 is the code of SSL_0_RTT in SslMode.
        ssl.setSslCallback(new anetwork.channel.ssl.ISslCallback() {
            public int sslMode() {
                return 1;
            }

            public int putCertificate(byte[] certification, int seqnum) {
                return 0;
            }

            public anetwork.channel.aidl.ssl.ParcelableSslPublickey getPublicKey() {
                return null;
            }
        });
        ParcelableRequest plain = new ParcelableRequest(new TestRequest("http://127.0.0.1:2/"));
        Object spdy3 = getAgent.invoke(null, new RequestConfig(plain, RequestConfig.PROTOCOL_SPDY_3));
        // Two configs built alike get the very same agent object.
        assertTrue(spdy3 == getAgent.invoke(null, new RequestConfig(plain, RequestConfig.PROTOCOL_SPDY_3)));
        Object spdy3Ssl = getAgent.invoke(null, new RequestConfig(new ParcelableRequest(ssl), RequestConfig.PROTOCOL_SPDY_3));
        Object spdy2 = getAgent.invoke(null, new RequestConfig(plain, new org.apache.http.ProtocolVersion("SPDY", 2, 0)));
        // A different SSL mode or protocol version gives a separate agent, and the two differ from
        // each other as well.
        assertFalse(spdy3 == spdy3Ssl);
        assertFalse(spdy3 == spdy2);
        assertFalse(spdy2 == spdy3Ssl);
    }
}
