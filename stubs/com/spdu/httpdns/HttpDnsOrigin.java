/* Stand-in for the HTTP-DNS service's answer: an address with its SPDY and SPDY-SSL ports. */
package com.spdu.httpdns;

public class HttpDnsOrigin {

    private final String ip;
    private final int port;
    private final int securityPort;

    public HttpDnsOrigin(String ip, int port, int securityPort) {
        this.ip = ip;
        this.port = port;
        this.securityPort = securityPort;
    }

    public String getOriginIP() {
        return ip;
    }

    public int getOriginPort() {
        return port;
    }

    public int getOriginsecurityPort() {
        return securityPort;
    }
}
