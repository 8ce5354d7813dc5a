/*
 * Sends one synchronous GET through NetworkProxy to a local HttpServer and checks that the
 * server's status and body reach the Response unchanged.
 */
package anetwork.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import anetwork.channel.aidl.adapter.NetworkProxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkProxyTest {

    @Test
    public void getOverHttpChannelReturnsServersStatusAndBody() throws Exception {
        HttpServer server = TestSupport.startServer("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A status of 201 rather than 200 shows that the server's own code is passed
                // through, not a default success.
                TestSupport.reply(exchange, 201, "hello".getBytes("UTF-8"));
            }
        });
        try {
            TestSupport.bindNetworkService();
            Network network = new NetworkProxy(RuntimeEnvironment.getApplication(), 0);
            // Idle must come after binding and construction, so the service connection is
            // delivered before syncSend runs.
            TestSupport.idle();

            Response response = network.syncSend(new TestRequest(TestSupport.url(server, "/hello")), null);

            assertEquals(201, response.getStatusCode());
            assertArrayEquals("hello".getBytes("UTF-8"), response.getBytedata());
        } finally {
            // Stops the server even when an assertion fails, which frees its thread pool's work
            // and its port.
            server.stop(0);
        }
    }
}
