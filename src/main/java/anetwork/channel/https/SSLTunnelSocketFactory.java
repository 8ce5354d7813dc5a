/*
 * Opens TLS connections through an HTTP proxy. Every createSocket variant ends in the
 * four-argument form, which works as follows. It connects a plain socket to the proxy and sends a
 * CONNECT request for the target host and port. It reads the proxy's header block, and on status
 * 200 it layers an SSL socket from the wrapped factory over the tunnel. It then completes the TLS
 * handshake before returning. Cipher-suite queries pass straight to the wrapped factory.
 */
package anetwork.channel.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.common.util.TBSdkLog;

/**
 * 通过Http代理的CONNECT隧道建立SSL连接
 */
public class SSLTunnelSocketFactory extends SSLSocketFactory {

    private static final String TAG = "ANet.SSLTunnelSocketFactory";

    private final String proxyHost;
    private final int proxyPort;
    private final SSLSocketFactory factory;
    private final String userAgent;

    public SSLTunnelSocketFactory(String proxyHost, int proxyPort, SSLSocketFactory factory, String userAgent) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.factory = factory;
        this.userAgent = userAgent;
    }

    /**
     * The given socket, if any, is not the tunnel: it is closed and a new one goes through the
     * proxy.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        if (s != null) {
            s.close();
        }
        Socket tunnel = new Socket(proxyHost, proxyPort);
        doTunnelHandshake(tunnel, host, port);
        // Passing true for autoClose means closing the SSL socket also closes the tunnel beneath
        // it. Host and port are the target's, so the TLS layer sees the target's name rather than
        // the proxy's.
        SSLSocket result = (SSLSocket) factory.createSocket(tunnel, host, port, true);
        // The handshake runs here, so TLS failures surface from createSocket as an IOException
        // rather than on the first read or write.
        result.startHandshake();
        return result;
    }

    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
                + "Host: " + host + ":" + port + "\r\n"
                + "User-Agent: " + userAgent + "\r\n\r\n";
        out.write(msg.getBytes("ISO-8859-1"));
        out.flush();

        // Reads the proxy's answer up to the blank line that ends its headers.
        InputStream in = tunnel.getInputStream();
        StringBuilder reply = new StringBuilder();
        int newlines = 0;
        // Counts consecutive line feeds and ignores carriage returns between them, so both CRLF
        // CRLF and LF LF end the loop, while any other byte resets the count. Reading one byte at
        // a time consumes nothing past the blank line, leaving the proxy's later bytes on the
        // stream for TLS.
        while (newlines < 2) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (b == '\n') {
                newlines++;
            } else if (b != '\r') {
                newlines = 0;
            }
            reply.append((char) b);
        }
        // Only the first line is judged. For example, 'HTTP/1.1 200 Connection established' splits
        // on spaces into parts whose second element is '200'.
        String statusLine = reply.toString().split("\r?\n")[0];
        TBSdkLog.i(TAG, "proxy answer: " + statusLine);
        String[] parts = statusLine.split(" ");
        // Any second field other than exactly 200 fails, including 407. The tunnel socket is
        // closed before throwing so it is not left open.
        if (parts.length < 2 || !"200".equals(parts[1])) {
            tunnel.close();
            throw new IOException("Unable to tunnel through " + proxyHost + ":" + proxyPort + ". Proxy returns \""
                    + statusLine + "\"");
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(null, host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(null, host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // getHostName may do a reverse lookup when the InetAddress was built from an IP alone.
        return createSocket(null, host.getHostName(), port, true);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return createSocket(null, address.getHostName(), port, true);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}
