package anetwork.channel.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import anetwork.channel.Network;
import anetwork.channel.Response;
import anetwork.channel.TestRequest;
import anetwork.channel.TestSupport;
import anetwork.channel.aidl.adapter.NetworkProxy;
import anetwork.channel.http.NetworkStatusHelper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * ConscryptMode OFF leaves TLS to the JVM's default provider, which reads the javax.net.ssl
 * trust-store properties set in makeKeystore.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpsProxyTest {

    /**
     * Written by makeKeystore before any test and read by startHttpsServer; it holds the server
     * key and is also the client's trust store.
     */
    private static File keystore;

    @BeforeClass
    public static void makeKeystore() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        dir.deleteOnExit();
        keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Output is drained before waitFor so keytool cannot block on a full pipe; a non-zero exit
        // fails the class setup.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        keystore.deleteOnExit();
        // Using the key file as the trust store makes the self-signed certificate trusted by SSL
        // contexts created with default trust managers.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void clearTrustStore() {
        // The empty suffix clears javax.net.ssl.trustStore itself; the other two clear its
        // password and type.
        for (String key : new String[] {"", "Password", "Type"}) {
            System.clearProperty("javax.net.ssl.trustStore" + key);
        }
    }

    private static HttpsServer startHttpsServer() throws Exception {
        KeyStore store = KeyStore.getInstance(keystore, "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the defaults; the server only needs its
        // key managers to present the certificate.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port, which the test reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> TestSupport.reply(exchange, 200, "secret".getBytes("UTF-8")));
        server.start();
        return server;
    }

    /** A CONNECT proxy for one tunnel: records the request head, answers 200 and relays. */
    private static ServerSocket startProxy(final List<String> head) throws IOException {
        // A backlog of one and a single accept mean the proxy serves exactly one tunnel, after
        // which its thread ends.
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket client = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                // Collects header lines up to the blank line that ends the request head;
                // ISO-8859-1 maps each byte to one char.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    head.add(line);
                }
                String[] target = head.get(0).split(" ")[1].split(":");
                final Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                // This thread copies server-to-client while the outer one copies client-to-server;
                // closing the server socket once the client side ends also stops this copy.
                new Thread(() -> {
                    try {
                        server.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException e) {
                        // tunnel closed
                    }
                }).start();
                client.getInputStream().transferTo(server.getOutputStream());
                server.close();
            } catch (Exception e) {
                // Failures go into head, so every assertion message that prints head shows them.
                head.add("proxy failed: " + e);
            }
        }).start();
        return proxy;
    }

    @Test
    public void httpsRequestGoesThroughTheSystemProxysTunnel() throws Exception {
        HttpsServer server = startHttpsServer();
        // Copy-on-write because the proxy thread appends while the test thread reads.
        List<String> head = new CopyOnWriteArrayList<String>();
        ServerSocket proxy = startProxy(head);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("xstate.ua", "StatTest/1.0");
        try {
            // Confirms the helper reads the proxy from the properties before the request depends
            // on it.
            HttpHost info = NetworkStatusHelper.getHttpsProxyInfo();
            assertEquals("127.0.0.1", info.getHostName());
            assertEquals(proxy.getLocalPort(), info.getPort());

            TestSupport.bindNetworkService();
            Network network = new NetworkProxy(RuntimeEnvironment.getApplication(), 0);
            TestSupport.idle();
            int port = server.getAddress().getPort();
            Response response = network.syncSend(new TestRequest("https://127.0.0.1:" + port + "/s"), null);

            assertEquals(head.toString(), 200, response.getStatusCode());
            assertArrayEquals("secret".getBytes("UTF-8"), response.getBytedata());
            // The CONNECT target must be the server's own address and port, showing the request
            // reached the server through the tunnel.
            assertTrue(head.toString(), head.get(0).startsWith("CONNECT 127.0.0.1:" + port + " "));
            assertTrue(head.toString(), head.contains("User-Agent: StatTest/1.0"));
        } finally {
            // Cleared even on failure, so later tests in the same JVM are not sent to a closed
            // proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("xstate.ua");
            proxy.close();
            server.stop(0);
        }
    }
}
