package anetwork.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import anetwork.channel.aidl.NetworkService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part (binding NetworkService) and local servers for the tests. */
public class TestSupport {

    /** Binds NetworkService for the client, as Android does for the app that holds the library. */
    public static void bindNetworkService() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service through its lifecycle and takes the binder from onBind with an
        // intent naming the service. The shadow application then hands this binder to any
        // bindService call for that component.
        IBinder binder = Robolectric.setupService(NetworkService.class).onBind(new Intent(app, NetworkService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), binder);
    }

    /** Delivers what waits on the main looper, such as onServiceConnected. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HttpServer startServer(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. The cached pool lets the
        // server handle concurrent requests at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A port on 127.0.0.1 that refuses connections. */
    public static int closedPort() throws IOException {
        // Binding and then closing at once yields a port that was free a moment ago and on which
        // nothing listens now.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For sendResponseHeaders, -1 means no body and 0 means chunked of unknown length. An
        // empty body therefore passes -1 to send a plain empty response.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the body stream completes the exchange.
        out.close();
    }
}
