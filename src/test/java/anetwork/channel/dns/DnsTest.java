package anetwork.channel.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import anetwork.channel.Network;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.adapter.NetworkProxy;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.HttpTask;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.http.ThreadPoolExecutorFactory;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** HTTP-DNS rewriting, the DNS broadcast, the HTTP 500 fallback and DNSOptimize. */
@RunWith(RobolectricTestRunner.class)
public class DnsTest {

    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    @After
    public void stop() {
        System.clearProperty("httpdns.hosts");
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Network network(int type) {
        TestSupport.bindNetworkService();
        Network network = new NetworkProxy(app(), type);
        TestSupport.idle();
        return network;
    }

    /** A server on address:port (port 0: any) answering each request with code and the Host it saw. */
    private HttpServer serve(String address, int port, final int code, final AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            TestSupport.reply(ex, code, ex.getRequestHeaders().getFirst("Host").getBytes("UTF-8"));
        });
        server.start();
        servers.add(server);
        return server;
    }

    /** Sends the DNS broadcast as the system does and lets DNSReceiver's background task run. */
    private static void broadcast(String action, String host, String... ips) throws Exception {
        Intent intent = new Intent(action);
        intent.putExtra("host", host);
        if (ips.length > 0) {
            intent.putExtra("ips", ips);
        }
        app().sendBroadcast(intent);
        TestSupport.idle();
    }

    /** The action DNSReceiver's manifest entry listens for. */
    private static String dnsAction() throws Exception {
        Field action = DNSReceiver.class.getDeclaredField("DNS_ACTION");
        action.setAccessible(true);
        return (String) action.get(null);
    }

    private static void waitForHack(String host) throws Exception {
        for (int i = 0; i < 500 && !DnsMgr.isDomainHack(host); i++) {
            Thread.sleep(10);
        }
        assertTrue(host, DnsMgr.isDomainHack(host));
    }

    private static boolean utLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UTAdapterUtil")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void httpDnsAnswerSendsSpdyRequestToItsAddressWithTheOriginalHost() throws Exception {
        HttpServer server = serve("127.0.0.1", 0, 200, new AtomicInteger());
        int port = server.getAddress().getPort();
        System.setProperty("httpdns.hosts", "spdy.test.invalid=127.0.0.1:" + port + ":0");

        Response response = network(1).syncSend(new TestRequest("http://spdy.test.invalid/p"), null);

        assertEquals(200, response.getStatusCode());
        assertArrayEquals("spdy.test.invalid".getBytes("UTF-8"), response.getBytedata());
        assertEquals("spdy.test.invalid", response.getStatisticData().host);
        assertEquals("127.0.0.1:" + port, response.getStatisticData().ip_port);
    }

    @Test
    public void dnsBroadcastSendsHttpRequestsForTheHostToItsAddress() throws Exception {
        HttpServer server = serve("127.0.0.1", 0, 200, new AtomicInteger());
        int port = server.getAddress().getPort();
        // neither another action nor a broadcast without addresses changes anything
        broadcast("test.other.ACTION", "other.test.invalid", "127.0.0.1");
        broadcast(dnsAction(), "empty.test.invalid");
        broadcast(dnsAction(), "dns.test.invalid", "127.0.0.1");
        waitForHack("dns.test.invalid");
        assertFalse(DnsMgr.isDomainHack("other.test.invalid"));
        assertFalse(DnsMgr.isDomainHack("empty.test.invalid"));

        Response response = network(0).syncSend(new TestRequest("http://dns.test.invalid:" + port + "/x"), null);

        assertEquals(200, response.getStatusCode());
        assertArrayEquals("dns.test.invalid".getBytes("UTF-8"), response.getBytedata());
    }

    @Test
    public void http500OnRewrittenAddressReportsItAndRetriesTheOriginalUrl() throws Exception {
        AtomicInteger good = new AtomicInteger();
        AtomicInteger bad = new AtomicInteger();
        int port = serve("127.0.0.1", 0, 200, good).getAddress().getPort();
        serve("127.0.0.2", port, 500, bad);
        broadcast(dnsAction(), "localhost", "127.0.0.2");
        waitForHack("localhost");
        Network network = network(0);
        TestRequest retried = new TestRequest("http://localhost:" + port + "/r");
        retried.setRetryTime(1);

        Response answer = network.syncSend(retried, null);
        Response failed = network.syncSend(new TestRequest("http://localhost:" + port + "/r"), null);

        assertEquals(200, answer.getStatusCode());
        assertEquals(500, failed.getStatusCode());
        assertEquals(1, good.get());
        assertEquals(2, bad.get());
        System.setProperty("httpdns.hosts", "localhost=127.0.0.2:" + port + ":0,other.test.invalid=127.0.0.2:1:0");
        assertNull(DnsMgr.getDnsInfo("localhost"));
        assertEquals("127.0.0.2", DnsMgr.getDnsInfo("other.test.invalid").ip);
    }

    @Test
    public void dnsOptimizeResolvesHostsAndReportsTheUnresolvedOnesWhileOnline() throws Exception {
        network(0);
        ThreadPoolExecutor pool = ThreadPoolExecutorFactory.getDefaulThreadPoolExecutor();
        long done = pool.getCompletedTaskCount();

        DNSOptimize.start(new String[] {"bad1.test.invalid", "localhost", "bad2.test.invalid"});
        waitForTasks(pool, done + 1);

        assertTrue(utLogged("arg1=201, arg2=, arg3=bad1.test.invalid"));
        assertTrue(utLogged("arg1=201, arg2=, arg3=bad2.test.invalid"));
        assertFalse(utLogged("arg3=localhost"));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            // the library's connectivity receiver, here on this test's application
            NetworkStatusHelper.startListener(app());
            DNSOptimize.start(new String[] {"offline.test.invalid"});
            waitForTasks(pool, done + 2);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.idle();
        }
        assertFalse(utLogged("offline.test.invalid"));
    }

    private static void waitForTasks(ThreadPoolExecutor pool, long count) throws Exception {
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, pool.getCompletedTaskCount());
    }

    @Test
    public void dnsUrlPortFollowsChannelAndSslAndHackUrlKeepsThePort() throws Exception {
        System.setProperty("httpdns.hosts", "both.test.invalid=127.0.0.9:81:82,plain.test.invalid=127.0.0.9:81:0");
        URL both = new URL("http://both.test.invalid/a?b=1");
        URL plain = new URL("http://plain.test.invalid:8080/a");

        assertEquals(new URL("http://127.0.0.9:81/a?b=1"), DnsMgr.getDnsUrl(both, ConnTypeEnum.SPDY, false));
        assertEquals(new URL("http://127.0.0.9:82/a?b=1"), DnsMgr.getDnsUrl(both, ConnTypeEnum.SPDY, true));
        assertEquals(new URL("http://127.0.0.9:80/a?b=1"), DnsMgr.getDnsUrl(both, ConnTypeEnum.HTTP, false));
        assertEquals(new URL("https://127.0.0.9:443/a"), DnsMgr.getDnsUrl(new URL("https://both.test.invalid/a"), ConnTypeEnum.HTTP, false));
        assertSame(plain, DnsMgr.getDnsUrl(plain, ConnTypeEnum.SPDY, true));

        DnsMgr.onHackHost("plain.test.invalid", new ArrayList<String>(Arrays.asList("127.0.0.8")));
        assertEquals(new URL("http://127.0.0.8:8080/a"), DnsMgr.getDnsUrl(plain, ConnTypeEnum.SPDY, true));
        URL none = new URL("http://none.test.invalid:81/");
        assertSame(none, DnsMgr.getDnsUrl(none, ConnTypeEnum.HTTP, false));
    }

    private static String headers(RequestConfig config) {
        StringBuilder text = new StringBuilder();
        for (Header header : config.getHeaders()) {
            text.append(header.getName()).append('=').append(header.getValue()).append(';');
        }
        return text.toString();
    }

    @Test
    public void requestConfigRewritesHostCookieAndUserAgentHeaders() throws Exception {
        System.setProperty("httpdns.hosts", "hdr.test.invalid=127.0.0.9:81:0");
        network(0);
        CookieManager.getInstance().setCookie("http://hdr.test.invalid/", "jar=1");
        TestRequest request = new TestRequest("http://hdr.test.invalid/h");
        request.addHeader("Host", "old");
        request.addHeader(":host", "old");
        request.addHeader("Cookie", "mine=1");
        request.addHeader("User-Agent", "mine");
        request.addHeader("X-Keep", "1");

        RequestConfig spdy = new RequestConfig(new ParcelableRequest(request), RequestConfig.PROTOCOL_SPDY_3);
        RequestConfig http = new RequestConfig(new ParcelableRequest(request), RequestConfig.PROTOCOL_HTTP_1_1);
        RequestConfig plain = new RequestConfig(new ParcelableRequest(new TestRequest("http://127.0.0.1/")),
                RequestConfig.PROTOCOL_SPDY_3);

        assertEquals("X-Keep=1;:host=hdr.test.invalid;Cookie=jar=1;User-Agent=UA;", headers(spdy));
        assertEquals("X-Keep=1;Host=hdr.test.invalid;Cookie=jar=1;", headers(http));
        assertEquals("User-Agent=UA;", headers(plain));
    }

    @Test
    public void httpTaskCountsRetriesUpToTheCap() throws Exception {
        AtomicInteger good = new AtomicInteger();
        AtomicInteger bad = new AtomicInteger();
        int port = serve("127.0.0.1", 0, 500, good).getAddress().getPort();
        serve("127.0.0.2", port, 500, bad);
        broadcast(dnsAction(), "localhost", "127.0.0.2");
        waitForHack("localhost");
        network(0);
        TestRequest request = new TestRequest("http://localhost:" + port + "/c");
        request.setRetryTime(5);
        RequestConfig config = new RequestConfig(new ParcelableRequest(request), RequestConfig.PROTOCOL_HTTP_1_1);

        assertEquals(500, new HttpTask(config, null, null, null).sync().getStatusCode());

        assertEquals(1, bad.get());
        assertEquals(1, good.get());
        assertEquals(1, config.getCurrentRetryTimes());
        assertEquals(20000, config.getConnectTimeout());
        config.setCurrentRetryTimes(2);
        assertTrue(config.isNeedRetry());
        config.setCurrentRetryTimes(3);
        assertFalse(config.isNeedRetry());
        assertEquals(40000, config.getConnectTimeout());
    }
}
