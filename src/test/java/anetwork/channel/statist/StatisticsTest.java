package anetwork.channel.statist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.adapter.NetworkProxy;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.android.spdy.SuperviseData;
import org.apache.http.ProtocolVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Replies 404 for /missing and "body of <path>" otherwise, so each body's size is known in
        // advance.
        server = TestSupport.startServer("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            TestSupport.reply(exchange, path.equals("/missing") ? 404 : 200, ("body of " + path).getBytes("UTF-8"));
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Type 0 gives HTTP and type 1 SPDY connections, as the asserted connType shows.
     */
    private static Network network(int type) {
        TestSupport.bindNetworkService();
        Network network = new NetworkProxy(RuntimeEnvironment.getApplication(), type);
        TestSupport.idle();
        return network;
    }

    private static Response send(Network network, String path) {
        return network.syncSend(new TestRequest(TestSupport.url(server, path)), null);
    }

    private static List<String> logLines(String tag, String part) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static void assertStatistics(StatisticData data, ConnTypeEnum type, String path) {
        assertTrue(data.isRequestSuccess);
        // totalSize is the body length, for example 13 bytes for "body of /stat".
        assertEquals(("body of " + path).length(), data.totalSize);
        assertEquals(type, data.connType);
        assertEquals(type == ConnTypeEnum.SPDY, data.isSpdy);
        assertEquals("127.0.0.1", data.host);
        assertTrue(data.oneWayTime_AEngine >= 0 && data.oneWayTime_ANet >= 0);
    }

    @Test
    public void eachFinishedRequestHandsItsStatisticDataToTheCaller() throws Exception {
        Network http = network(0);
        // Cleared first, so the count of three statistics log lines at the end covers only the two
        // sync requests and the async one; the 404 request is logged too.
        ShadowLog.clear();
        assertStatistics(send(http, "/stat").getStatisticData(), ConnTypeEnum.HTTP, "/stat");
        assertFalse(send(http, "/missing").getStatisticData().isRequestSuccess);

        LinkedBlockingQueue<NetworkEvent.FinishEvent> finished = new LinkedBlockingQueue<NetworkEvent.FinishEvent>();
        network(1).asyncSend(new TestRequest(TestSupport.url(server, "/spdy")), null, null,
                (NetworkCallBack.FinishListener) (event, context) -> finished.add(event));
        // A 10 s timeout; a null event fails at getHttpCode.
        NetworkEvent.FinishEvent event = finished.poll(10, TimeUnit.SECONDS);
        assertEquals(200, event.getHttpCode());
        assertStatistics(event.getStatisticData(), ConnTypeEnum.SPDY, "/spdy");

        assertEquals(3, logLines("UTAdapterUtil", "page=Page_Network, eventId=65111").size());
    }

    private static long count(String label) {
        // Reads the last Anet.Monitor line containing "HTTP" and parses the first
        // whitespace-separated number after the label; it throws if no such line exists.
        List<String> lines = logLines("Anet.Monitor", "HTTP");
        String line = lines.get(lines.size() - 1);
        return Long.parseLong(line.substring(line.indexOf(label) + label.length()).trim().split("\\s+")[0]);
    }

    @Test
    public void monitorCountsEachProtocolsCallsWhileStarted() throws Exception {
        Network http = network(0);
        Monitor.startMonitor();
        try {
            send(http, "/m1");
            // The three labels are the call, success and failure counters, as the asserted
            // increments below show.
            long[] before = {count("调用数  :"), count("成功数  :"), count("失败数  :")};
            send(http, "/m2");
            send(http, "/missing");
            // /m2 and /missing add two calls; the 404 counts as the one failure and /m2 as the one
            // success.
            assertEquals(before[0] + 2, count("调用数  :"));
            assertEquals(before[1] + 1, count("成功数  :"));
            assertEquals(before[2] + 1, count("失败数  :"));

            // After clearing, a SPDY request logs a SPDY line and no HTTP line.
            ShadowLog.clear();
            assertEquals(200, send(network(1), "/m3").getStatusCode());
            assertEquals(1, logLines("Anet.Monitor", "协议 :SPDY").size());
            assertTrue(logLines("Anet.Monitor", "协议 :HTTP").isEmpty());
        } finally {
            Monitor.stopMonitor();
        }
        ShadowLog.clear();
        // With the monitor stopped, requests log nothing under Anet.Monitor.
        send(http, "/m4");
        assertTrue(ShadowLog.getLogsForTag("Anet.Monitor").isEmpty());
    }

    @Test
    public void performanceTotalsAreCommittedOncePerTwentyRequestsOfAChannel() throws Exception {
        Network http = network(0);
        // Commits and resets whatever counts earlier tests left, so this channel starts from zero.
        ANetPerformanceStatistics.commitStatData();
        ShadowLog.clear();
        for (int i = 0; i < 39; i++) {
            send(http, "/p");
            // The 20th request (i == 19) triggers the one commit; requests 21 to 39 stay below the
            // next twenty, so the count remains 1.
            assertEquals(i < 19 ? 0 : 1, logLines("UTAdapterUtil", "eventId=64351").size());
        }
        String flush = logLines("UTAdapterUtil", "eventId=64351").get(0);
        // Twenty bodies of 10 bytes each: arg1 must be 200.
        long size = 20 * "body of /p".length();
        assertTrue(flush, flush.startsWith("page=Page_Network, eventId=64351, arg1=" + size + ","));
        assertTrue(flush, flush.contains("HttpRequestTime=20") && flush.contains("HttpDataTotalSize=" + size));
    }

    private static RequestConfig config(String url, ProtocolVersion protocol) {
        return new RequestConfig(new ParcelableRequest(new TestRequest(url)), protocol);
    }

    private static void assertApiInfo(String url, ProtocolVersion protocol, String... expected) {
        RequestConfig config = config(url, protocol);
        Statistics.ApiInfo a = Statistics.ApiInfo.getApiInfo(config);
        ANetRequestStatisticsImpl.ApiInfo b = ANetRequestStatisticsImpl.ApiInfo.getApiInfo(config);
        // Both ApiInfo implementations must give the same five fields, in the order ip_port, ip,
        // port, apiName, apiVersion.
        assertEquals(Arrays.asList(expected), Arrays.asList(a.ip_port, a.ip, a.port, a.apiName, a.apiVersion));
        assertEquals(Arrays.asList(expected), Arrays.asList(b.ip_port, b.ip, b.port, b.apiName, b.apiVersion));
    }

    @Test
    public void apiInfoTakesAddressFromTheIpUrlAndApiFromMtopPaths() {
        System.setProperty("httpdns.hosts", "api.stat.example=127.0.0.1:8443:0");
        System.setProperty("xstate.ua", "App MTOPSDK/1.0");
        try {
            ProtocolVersion http = RequestConfig.PROTOCOL_HTTP_1_1;
            // Over HTTP the mapped host gives port 80, while over SPDY the mapped port 8443 is
            // used; an unmapped host keeps its name with port 80 and no API, and a URL without a
            // path gives all fields empty.
            assertApiInfo("http://api.stat.example/gw/mtop.example.api/1.0/?data=x", http,
                    "127.0.0.1:80", "127.0.0.1", "80", "mtop.example.api", "1.0");
            assertApiInfo("http://api.stat.example/gw/mtop.example.api/2.0/", RequestConfig.PROTOCOL_SPDY_3,
                    "127.0.0.1:8443", "127.0.0.1", "8443", "mtop.example.api", "2.0");
            assertApiInfo("http://other.stat.example/gw/mtop.example.api/1.0", http,
                    "other.stat.example", "other.stat.example", "80", "", "");
            assertApiInfo("http://other.stat.example?x=1", http, "", "", "", "", "");
            System.clearProperty("xstate.ua");
            // With the user agent cleared, the address still comes from the URL but the API fields
            // are empty.
            assertApiInfo("http://127.0.0.1:8080/gw/mtop.example.api/1.0/", http, "127.0.0.1:8080", "127.0.0.1", "8080", "", "");
        } finally {
            System.clearProperty("httpdns.hosts");
            System.clearProperty("xstate.ua");
        }
    }

    @Test
    public void durationsAndSpeedComeFromThePhaseTimes() {
        // The base is 10 s in the past, so the time up to now is at least 10000 ms.
        long base = System.currentTimeMillis() - 10000;
        Statistics stat = new Statistics(config("http://127.0.0.1:1/d", RequestConfig.PROTOCOL_HTTP_1_1));
        stat.aNetStartTime = base - 20;
        stat.mStartTime = base;
        stat.mDnsedTime = base + 30;
        stat.mConnectTime = base + 80;
        stat.mFirstDataTime = base + 9800;
        stat.onDataFinished(50000);
        stat.onFinish(new DefaultFinishEvent(200, null));
        StatisticData data = stat.getStatisticData();
        // dnsTime is 30 = mDnsedTime − mStartTime, and tcpConnTime 80 = mConnectTime − mStartTime.
        assertEquals(Arrays.asList(30L, 80L, "127.0.0.1:1"), Arrays.asList((long) data.dnsTime, data.tcpConnTime, data.ip_port));
        // Data ends at least 200 ms after the first byte (base + 9800 up to now ≥ base + 10000);
        // the ANet time adds the 20 ms by which aNetStartTime precedes mStartTime, and speed is
        // 50000 divided by receiveDataTime in integer division.
        assertTrue(data.oneWayTime_AEngine >= 10000 && data.receiveDataTime >= 200);
        assertEquals(data.oneWayTime_AEngine + 20, data.oneWayTime_ANet);
        assertEquals(50000 / data.receiveDataTime, data.dataSpeed);

        Statistics early = new Statistics(config("http://127.0.0.1:1/e", RequestConfig.PROTOCOL_HTTP_1_1));
        early.onStarted();
        // A DNS time before the start gives dnsTime 0, and first data far in the future makes the
        // speed come out as the full 700 bytes.
        early.mDnsedTime = early.mStartTime - 5;
        early.mFirstDataTime = early.mStartTime + 100000;
        early.onDataFinished(700);
        early.onFinish(new DefaultFinishEvent(200, null));
        // The first s-rt value, 15, becomes serverRT even though onResponseCode comes after
        // onFinish.
        early.onResponseCode(200, Map.of("s-rt", Arrays.asList("15", "99")));
        data = early.getStatisticData();
        assertEquals(Arrays.asList(0L, 700L, 15L), Arrays.asList((long) data.dnsTime, data.dataSpeed, data.serverRT));

        Statistics spdy = new Statistics(config("http://127.0.0.1:1/s", RequestConfig.PROTOCOL_SPDY_3));
        spdy.mConnectTime = 1000;
        spdy.mFirstDataTime = 1300;
        SuperviseData supervise = new SuperviseData();
        supervise.requestStart = 990;
        supervise.sendStart = 1010;
        supervise.sendEnd = 1050;
        supervise.responseStart = 1200;
        supervise.responseEnd = 1400;
        spdy.onStaticsDataReceived(supervise);
        data = spdy.getStatisticData();
        // The expected numbers work out as sendStart − mConnectTime = 10, sendEnd − sendStart =
        // 40, responseStart − sendEnd = 150, mFirstDataTime − sendStart = 290 and responseEnd −
        // requestStart = 410.
        assertEquals(Arrays.asList(10L, 40L, 150L, 290L, 410L),
                Arrays.asList(data.spdyWaitTime, data.postBodyTime, data.netTime, data.firstDataTime, data.oneWayTime_Jni));
        supervise.sendStart = 0;
        supervise.responseStart = 0;
        spdy.onStaticsDataReceived(supervise);
        // data is read again without calling getStatisticData, so the second call updates the same
        // object; with sendStart and responseStart zero, both waits are 0 and netTime and
        // firstDataTime equal mFirstDataTime − mConnectTime = 300.
        assertEquals(Arrays.asList(0L, 0L, 300L, 300L),
                Arrays.asList(data.spdyWaitTime, data.postBodyTime, data.netTime, data.firstDataTime));
    }

    @Test
    public void performanceCountersFlushAtTwentyOfEitherChannelAndStartAgain() {
        ANetPerformanceStatistics.commitStatData();
        ShadowLog.clear();
        for (int i = 0; i < 23; i++) {
            // Three SPDY records (2, 7) then twenty HTTP records (5, 10); the 20th HTTP record
            // triggers the first commit.
            ANetPerformanceStatistics.recordOneRequestData(i < 3 ? ConnTypeEnum.SPDY : ConnTypeEnum.HTTP, i < 3 ? 2 : 5, i < 3 ? 7 : 10, true);
        }
        // Counters restart after a commit; twenty SPDY records trigger the second, and the false
        // flag does not stop them from counting.
        for (int i = 0; i < 20; i++) {
            ANetPerformanceStatistics.recordOneRequestData(ConnTypeEnum.SPDY, 1, 3, false);
        }
        List<String> flushes = logLines("UTAdapterUtil", "eventId=64351");
        assertEquals(2, flushes.size());
        // arg1 sums the third argument (3 × 7 + 20 × 10 = 221), arg2 the second (3 × 2 + 20 × 5 =
        // 106), and arg3 only the SPDY records' third argument (3 × 7 = 21).
        assertTrue(flushes.get(0), flushes.get(0).contains("arg1=221, arg2=106, arg3=21,"));
        assertTrue(flushes.get(0).contains("SpdyRequestTime=3") && flushes.get(0).contains("HttpRequestTime=20"));
        // For twenty SPDY records of (1, 3): arg1 = 60, arg2 = 20, arg3 = 60.
        assertTrue(flushes.get(1), flushes.get(1).contains("arg1=60, arg2=20, arg3=60,"));
        assertTrue(flushes.get(1).contains("SpdyRequestTime=20") && flushes.get(1).contains("HttpRequestTime=0"));
    }
}
