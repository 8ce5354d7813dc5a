package anetwork.channel.persistent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack.MessageListener;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.adapter.ParcelableMsgListenerWrapper;
import anetwork.channel.anet.ANetwork;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The engine keeps its first link key (host:port) for the whole JVM, so every test serves the link on
 * one port and leaves no session and no pending reconnect behind.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentLinkTest {
    /**
     * Static, so every test in the class uses the same host name and port.
     */
    private static final String NAME = acceptedHost();
    private static final int PORT = freePort();
    /**
     * Preference key read and written by the engine as the time the last main stream was made;
     * setUp resets it to 0 and the daily-rule test sets it directly.
     */
    private static final String DATE = "LAST_PERSISTENT_DATE";
    /**
     * TICK and ANSWER are message prefixes under the ANet.PersistentResult log tag; the heartbeat
     * tests count TICK per heartbeat run and ANSWER per answered ping.
     */
    private static final String TICK = "app is foreground";
    private static final String ANSWER = "[heartBeat ping callback]";

    /**
     * Appended on server executor threads and read by the test thread, hence copy-on-write.
     */
    private final List<String> seen = new CopyOnWriteArrayList<String>();
    /**
     * Messages for an open /link stream to write; the value "END" closes that stream instead.
     */
    private final BlockingQueue<String> push = new LinkedBlockingQueue<String>();
    /**
     * Volatile so a server thread holding a /link exchange sees tearDown set it and leaves its
     * loop.
     */
    private volatile boolean over;
    private HttpServer server;
    private Network network;

    /** The one host name PersistentEngine.domainToHostPort accepts, read from its source. */
    private static String acceptedHost() {
        try {
            String src = new String(Files.readAllBytes(
                    Paths.get("src/main/java/anetwork/channel/persistent/PersistentEngine.java")), StandardCharsets.UTF_8);
            // Matches the first string literal directly followed by .equalsIgnoreCase(domain); if
            // nothing matches, group throws IllegalStateException and class loading fails.
            Matcher m = Pattern.compile("\"([^\"]+)\"\\.equalsIgnoreCase\\(domain\\)").matcher(src);
            m.find();
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() {
        try {
            return TestSupport.closedPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Bound to the same PORT in every test; the previous test's tearDown has already stopped
        // its server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // The Host header is recorded so tests can check that the host name, not the
                // mapped IP, was sent.
                seen.add(path + " " + ex.getRequestHeaders().getFirst("Host"));
                if (!path.startsWith("/link")) {
                    TestSupport.reply(ex, 200, "ok".getBytes("UTF-8"));
                    return;
                }
                // A length of 0 starts a chunked body of unknown length, so the response stays
                // open for pushed messages.
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                try {
                    while (!over) {
                        // The 50 ms poll timeout lets the loop recheck over; each message is
                        // flushed and followed by a pause before the next is taken.
                        String msg = push.poll(50, TimeUnit.MILLISECONDS);
                        if ("END".equals(msg)) {
                            break;
                        } else if (msg != null) {
                            out.write(msg.getBytes("UTF-8"));
                            out.flush();
                            Thread.sleep(100);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before the stream is closed.
                    Thread.currentThread().interrupt();
                }
                out.close();
            }
        });
        // A cached pool keeps a held-open /link exchange from blocking /data requests and ping
        // traffic.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("httpdns.hosts", NAME + "=127.0.0.1:" + PORT + ":0");
        TestSupport.bindNetworkService();
        network = new ANetwork(RuntimeEnvironment.getApplication());
        TestSupport.idle();
        NetworkSharePerferenceMgr.put(DATE, 0); // no link made yet today
    }

    /** Ends the link in the background, so the reconnect it schedules is used up without a new link. */
    @After
    public void tearDown() throws Exception {
        System.setProperty("xstate.background", "true");
        try {
            over = true;
            server.stop(0);
            // Stopping the server ends the main stream; waiting here keeps a closing session from
            // leaking into the next test.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return PersistentEngine.getMainStreamSession(NAME) == null;
                }
            });
            Thread.sleep(100);
            // Brings due any reconnect scheduled up to 30 s ahead while the app is still
            // background, and the sleeps give the engine's threads time to run it.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            Thread.sleep(600);
        } finally {
            System.clearProperty("xstate.background");
            System.clearProperty("httpdns.hosts");
        }
    }

    private TestRequest link() {
        return new TestRequest("http://" + NAME + "/link");
    }

    private Response send() {
        return network.syncSend(new TestRequest("http://" + NAME + "/data"), null);
    }

    /**
     * In these tests initPersistentLink alone makes no main stream; the request that follows is
     * what opens it.
     */
    private Response linkAndSend(TestRequest link) {
        network.initPersistentLink(link);
        return send();
    }

    /**
     * Keeps only the main-stream entries of seen, each as "path host".
     */
    private List<String> mains() {
        List<String> list = new ArrayList<String>();
        for (String s : seen) {
            if (s.startsWith("/link")) {
                list.add(s);
            }
        }
        return list;
    }

    private static int logs(String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANet.PersistentResult")) {
            n += item.msg.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 600 times at 50 ms, about 30 s of real time, then checks once more so a
        // timeout fails the test.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    private void awaitMains(final int n) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mains().size() >= n;
            }
        });
    }

    private static void awaitLogs(final String prefix, final int n) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return logs(prefix) >= n;
            }
        });
    }

    private static void awaitNoSession() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PersistentEngine.getMainStreamSession(NAME) == null;
            }
        });
    }

    /**
     * Moves only the shadowed clock, so scheduled engine tasks come due without real waiting.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static MessageListener into(final List<String> list) {
        return new MessageListener() {
            public void onMsg(String msg) {
                list.add(msg);
            }
        };
    }

    @Test
    public void initAndRequestOpenMainStreamWithOriginalHost() throws Exception {
        Response response = linkAndSend(link());

        assertEquals(200, response.getStatusCode());
        assertArrayEquals("ok".getBytes("UTF-8"), response.getBytedata());
        awaitMains(1);
        assertTrue(mains().get(0), mains().get(0).endsWith(" " + NAME));
        assertTrue(seen.contains("/data " + NAME));
        assertNotNull(PersistentEngine.getMainStreamSession(NAME));
    }

    @Test
    public void pushedMessagesReachListenersOfTheirKeyAndAll() throws Exception {
        List<String> news = new CopyOnWriteArrayList<String>();
        final List<String> all = new CopyOnWriteArrayList<String>();
        List<String> sport = new CopyOnWriteArrayList<String>();
        MessageListener newsListener = into(news);
        MessageListener allListener = into(all);
        MessageListener sportListener = into(sport);
        // each listener registered twice still hears a message once
        network.registerPersistentLinkListener(newsListener, "News");
        // Keys match case-insensitively, so "News" and "news" are one key and "News:again" is the
        // same key as "news:hello".
        network.registerPersistentLinkListener(newsListener, "news");
        network.registerPersistentLinkListener(allListener);
        network.registerPersistentLinkListener(allListener, "weather");
        network.registerPersistentLinkListener(sportListener, "sport");
        network.registerPersistentLinkListener(sportListener, "sport");
        linkAndSend(link());

        // Each message is "key:body"; listeners receive the body only, and the listener registered
        // without a key receives every body.
        push.add("news:hello");
        push.add("weather:sunny");
        push.add("sport:goal");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return all.size() >= 3;
            }
        });
        // Unregistering removes the listener from all its keys, so "News:again" reaches only the
        // listener registered for all messages.
        network.unRegisterPersistentLinkListener(newsListener);
        push.add("News:again");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return all.size() >= 4;
            }
        });
        // A short extra wait so a late or duplicate delivery would appear in the lists before they
        // are checked.
        Thread.sleep(200);

        assertEquals("[hello]", news.toString());
        assertEquals("[hello, sunny, goal, again]", all.toString());
        assertEquals("[goal]", sport.toString());
    }

    @Test
    public void heartbeatPingsAtIntervalUntilPingFailsSession() throws Exception {
        TestRequest link = link();
        // Heartbeat every 1000 ms of shadowed clock.
        link.heartInterval = 1000;
        linkAndSend(link);
        awaitLogs(ANSWER, 1);

        // At 600 of the 1000 ms no second ping is due, so after a real wait the TICK count is
        // still one.
        advance(600);
        Thread.sleep(400);
        assertEquals(1, logs(TICK));
        advance(400);
        // Reaching the full interval runs the next heartbeat, whose ping is answered.
        awaitLogs(ANSWER, 2);

        final HttpServer listening = server;
        new Thread(new Runnable() {
            public void run() {
                listening.stop(5); // stops accepting at once; the main stream stays open
            }
        }).start();
        // A refused connection shows the server has stopped accepting.
        await(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    new Socket("127.0.0.1", PORT).close();
                    return false;
                } catch (IOException refused) {
                    return true;
                }
            }
        });
        // The next heartbeat, with the listener gone, ends the session.
        advance(1000);
        awaitNoSession();
        // Two more intervals after the session is gone: ANSWER stays at 2 and TICK at 3, showing
        // heartbeats stop with the session.
        advance(1000);
        advance(1000);
        Thread.sleep(500);

        assertEquals(2, logs(ANSWER));
        assertEquals(3, logs(TICK));
    }

    @Test
    public void endedMainStreamIsRecreatedWhenRetriesAllowedElseNotWithinADay() throws Exception {
        TestRequest link = link();
        // Three retries allow the ended stream to be reconnected; heartbeats every 1000 ms.
        link.setRetryTime(3);
        link.heartInterval = 1000;
        linkAndSend(link);
        awaitLogs(ANSWER, 1);

        // "END" makes the server close the main stream.
        push.add("END");
        awaitNoSession();
        Thread.sleep(300); // a reconnect due at once has run by now
        int ticks = logs(TICK);
        // The scheduled reconnect comes due within 30 s of shadowed clock and opens a second main
        // stream.
        advance(30000);
        awaitMains(2);
        Thread.sleep(500);
        assertEquals(ticks + 1, logs(TICK)); // the new stream's heartbeat only

        network.initPersistentLink(link()); // the same link, now without retries
        push.add("END");
        awaitNoSession();
        // Without retries the stream is not rebuilt within 30 s, because the time stored when the
        // first stream was made is less than a day old; mains stays at 2.
        advance(30000);
        Thread.sleep(600);
        assertNull(PersistentEngine.getMainStreamSession(NAME));
        assertEquals(2, mains().size());
    }

    @Test
    public void backgroundAppCreatesNoMainStream() throws Exception {
        // Background state set before linking: the data request is served but no /link request is
        // ever sent.
        System.setProperty("xstate.background", "true");
        Response response = linkAndSend(link());

        assertEquals(200, response.getStatusCode());
        assertNull(PersistentEngine.getMainStreamSession(NAME));
        Thread.sleep(300);
        assertEquals("[/data " + NAME + "]", seen.toString());
    }

    @Test
    public void retryCallbackGivesMainStreamUrlAndEmptyOneNone() throws Exception {
        final AtomicReference<String> url = new AtomicReference<String>("");
        TestRequest link = link();
        // The callback is consulted for the main-stream URL; an empty string yields no main
        // stream.
        link.retryCallback = new IRetryCallback() {
            public String getRetryURL() {
                return url.get();
            }
        };
        assertEquals(200, linkAndSend(link).getStatusCode());
        assertNull(PersistentEngine.getMainStreamSession(NAME));

        url.set("http://" + NAME + "/link/retry");
        // Once the callback returns a URL, the next request opens the main stream at that path
        // with the original host name.
        assertEquals(200, send().getStatusCode());
        awaitMains(1);
        assertEquals("[/link/retry " + NAME + "]", mains().toString());
    }

    @Test
    public void listenerCenterAllKeyAndRemoval() throws Exception {
        List<String> got = new ArrayList<String>();
        MessageListener listener = into(got);
        ParcelableMsgListener wrapper = new ParcelableMsgListenerWrapper(listener);

        RemoteMessageListenerCenter.addListener(wrapper, "Rule");
        // Keys are stored case-insensitively, so "Rule" is found under "rULE".
        assertTrue(RemoteMessageListenerCenter.getUserListenerList("rULE").contains(wrapper));
        RemoteMessageListenerCenter.addListener(wrapper, "all"); // moves it to ALL only
        assertFalse(RemoteMessageListenerCenter.getUserListenerList("RULE").contains(wrapper));
        assertTrue(RemoteMessageListenerCenter.getUserListenerList("ALL").contains(wrapper));
        // A listener already under ALL is not added under further keys, so no RULE2 list is
        // created.
        RemoteMessageListenerCenter.addListener(wrapper, "rule2"); // already hears everything
        assertNull(RemoteMessageListenerCenter.getUserListenerList("RULE2"));

        MessageDispatcher dispatcher = new MessageDispatcher();
        // A message without a key goes whole to ALL listeners; "ALL:once" is delivered once as
        // "once", not a second time for the ALL key.
        for (String msg : new String[] {"no key", "ALL:once"}) {
            DefaultProgressEvent event = new DefaultProgressEvent();
            event.setBytedata(msg.getBytes("UTF-8"));
            dispatcher.onDataReceived(event, null);
        }
        assertEquals("[no key, once]", got.toString());

        // another wrapper of the same listener is the same listener
        RemoteMessageListenerCenter.addListener(new ParcelableMsgListenerWrapper(listener), "rule3");
        assertNull(RemoteMessageListenerCenter.getUserListenerList("RULE3"));
        // Removal with a new wrapper of the same listener removes the original wrapper.
        RemoteMessageListenerCenter.removeListener(new ParcelableMsgListenerWrapper(listener));
        assertFalse(RemoteMessageListenerCenter.getUserListenerList("ALL").contains(wrapper));
    }

    @Test
    public void delayTaskMgrRunsOneShotOnceAndRepeatsUntilCancelled() throws Exception {
        final AtomicInteger once = new AtomicInteger();
        final AtomicInteger repeat = new AtomicInteger();
        // One-shot task due 1000 ms of shadowed clock from now.
        DelayTaskMgr.sendTaskDelayed(new Task(new Runnable() {
            public void run() {
                once.incrementAndGet();
            }
        }), 1000);
        Task repeating = new Task(new Runnable() {
            public void run() {
                repeat.incrementAndGet();
            }
        }, true, 500);
        // The repeating task runs once at once on sendTask, then every 500 ms of shadowed clock.
        DelayTaskMgr.sendTask(repeating);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return repeat.get() == 1;
            }
        });
        // With the clock not moved, the real wait must bring neither the one-shot nor a second
        // repeat.
        Thread.sleep(400);
        assertEquals(0, once.get());
        assertEquals(1, repeat.get());

        advance(500);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return repeat.get() == 2;
            }
        });
        // At 1000 ms of shadowed clock the one-shot runs once and the repeating task for the third
        // time (0, 500, 1000).
        advance(500);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return once.get() == 1 && repeat.get() == 3;
            }
        });
        // After cancel, another 1000 ms runs neither task again.
        repeating.cancel();
        advance(1000);
        Thread.sleep(500);
        assertEquals(1, once.get());
        assertEquals(3, repeat.get());
    }

    @Test
    public void streamIsResetAfterTwoIntervalsWithoutPingAnswer() throws Exception {
        TestRequest link = link();
        link.heartInterval = 500;
        linkAndSend(link);
        awaitLogs(ANSWER, 1);

        Thread.sleep(1200); // real time since the last answer: more than two intervals
        // The 500 ms beat finds more than two intervals (1000 ms) of real time since the last
        // answer and drops the stream without a new answered ping.
        advance(500);
        awaitNoSession();
        assertEquals(1, logs(ANSWER));
    }

    @Test
    public void mainStreamWithoutRetriesIsMadeOnlyWhenLastOneIsADayOld() throws Exception {
        network.initPersistentLink(link());
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;

        // The four cases show the stored time must be at least a day away in either direction: 23
        // h before or after now makes no stream, 25 h before or after does.
        NetworkSharePerferenceMgr.put(DATE, now - 23 * hour);
        send();
        assertNull(PersistentEngine.getMainStreamSession(NAME));
        NetworkSharePerferenceMgr.put(DATE, now + 23 * hour); // the clock was set back since
        send();
        assertNull(PersistentEngine.getMainStreamSession(NAME));
        NetworkSharePerferenceMgr.put(DATE, now - 25 * hour);
        send();
        assertNotNull(PersistentEngine.getMainStreamSession(NAME));
        // Making the stream stores the current time under DATE.
        assertTrue(NetworkSharePerferenceMgr.get(DATE) >= now);

        push.add("END");
        awaitNoSession();
        NetworkSharePerferenceMgr.put(DATE, now + 25 * hour);
        send();
        assertNotNull(PersistentEngine.getMainStreamSession(NAME));
        awaitMains(2);
    }
}
