package anetwork.channel.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import anetwork.channel.Network;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.adapter.NetworkProxy;
import anetwork.channel.anet.AEngine;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdySessionKind;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** One method only: the connectivity receiver is registered on the Application of the first delegate. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void connect(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    private static NetworkInfo info(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void statusFollowsConnectivityBroadcasts() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = TestSupport.startServer("/", exchange -> {
            hits.incrementAndGet();
            TestSupport.reply(exchange, 200, "ok".getBytes("UTF-8"));
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.bindNetworkService();
            Network http = new NetworkProxy(app, 0);
            Network spdy = new NetworkProxy(app, 1);
            TestSupport.idle();
            // Robolectric's default active network: mobile, EDGE
            assertEquals(NetworkStatusHelper.NetworkStatus.EDGE, NetworkStatusHelper.getStatus());
            assertEquals(200, spdy.syncSend(new TestRequest(TestSupport.url(server, "/a")), null).getStatusCode());

            connect(app, info(ConnectivityManager.TYPE_WIFI, 0));
            assertEquals(NetworkStatusHelper.NetworkStatus.WIFI, NetworkStatusHelper.getStatus());
            assertEquals("WIFI", NetworkStatusHelper.getNetType());

            connect(app, info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
            assertEquals(NetworkStatusHelper.NetworkStatus.G3, NetworkStatusHelper.getStatus());
            Map<?, ?> agents = (Map<?, ?>) field(AEngine.class, null, "agentTable");
            assertEquals(1, agents.size());
            for (Object agent : agents.values()) {
                assertEquals(SpdySessionKind.THREE_G_SESSION, field(SpdyAgent.class, agent, "sessionKind"));
            }

            connect(app, null);
            assertEquals(NetworkStatusHelper.NetworkStatus.NO, NetworkStatusHelper.getStatus());
            hits.set(0);
            assertEquals(-1, http.syncSend(new TestRequest(TestSupport.url(server, "/b")), null).getStatusCode());
            assertEquals(0, hits.get());
        } finally {
            server.stop(0);
        }
    }
}
