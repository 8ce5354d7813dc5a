/*
 * Command-line smoke check run as a JUnit test. It binds NetworkService as the host app would and
 * creates a DegradableNetwork. It then sends one synchronous request built from system properties
 * and prints the status, headers and body. Without -Durl it prints usage and passes, so a plain
 * test run sends nothing.
 */
package anetwork.channel;

import anetwork.channel.degrade.DegradableNetwork;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends one request through DegradableNetwork and prints the answer:
 * mvn test -Dtest=Example -Durl=http://127.0.0.1:8080/path [-Dmethod=POST] [-Dbody=text]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        if (url == null) {
            System.out.println("usage: mvn test -Dtest=Example -Durl=http://host:port/path [-Dmethod=POST] [-Dbody=text]");
            return;
        }
        // The host's part: Android binds NetworkService for the app that holds the library.
        TestSupport.bindNetworkService();

        Network network = new DegradableNetwork(RuntimeEnvironment.getApplication());
        // Runs the main looper so the service connection arrives before the first send.
        TestSupport.idle();
        String body = System.getProperty("body");
        // A body makes the request a POST, and -Dmethod then overrides the method. For example,
        // -Dmethod=PUT sends the same body with PUT.
        TestRequest request = body == null ? new TestRequest(url) : TestRequest.post(url, body.getBytes("UTF-8"));
        if (System.getProperty("method") != null) {
            request.setMethod(System.getProperty("method"));
        }
        Response response = network.syncSend(request, null);

        System.out.println("status: " + response.getStatusCode());
        if (response.getConnHeadFields() != null) {
            for (Map.Entry<String, List<String>> header : response.getConnHeadFields().entrySet()) {
                System.out.println(header.getKey() + ": " + header.getValue());
            }
        }
        System.out.println();
        // The body is printed as UTF-8 whatever charset the response declares, and a null body
        // prints an empty line.
        System.out.println(response.getBytedata() == null ? "" : new String(response.getBytedata(), "UTF-8"));
    }
}
