/*
 * Stand-in for the HTTP-DNS service. Its answers come from the system property "httpdns.hosts",
 * a comma list of host=ip:spdyPort:spdySslPort entries (0 or a missing port: none), e.g.
 * -Dhttpdns.hosts=api.example=127.0.0.1:8443:0. It is read on every lookup.
 */
package com.spdu.httpdns;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mtopsdk.common.util.TBSdkLog;

public class HttpDns {

    private static final String TAG = "HttpDns";
    private static final HttpDns INSTANCE = new HttpDns();

    private final Set<String> errorAnswers = new HashSet<String>();

    public static HttpDns getInstance() {
        return INSTANCE;
    }

    public void setHttpDnsContext(Context context) {
    }

    public void setHosts(ArrayList<String> hosts) {
        TBSdkLog.i(TAG, "hosts:" + hosts);
    }

    public void setHosts(String hosts) {
        setHosts(new ArrayList<String>(Arrays.asList(hosts.split(","))));
    }

    public HttpDnsOrigin getOriginByHttpDns(String host) {
        for (String entry : System.getProperty("httpdns.hosts", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(host)) {
                String[] parts = entry.substring(eq + 1).trim().split(":");
                synchronized (errorAnswers) {
                    if (errorAnswers.contains(host + "=" + parts[0])) {
                        return null;
                    }
                }
                return new HttpDnsOrigin(parts[0], port(parts, 1), port(parts, 2));
            }
        }
        return null;
    }

    public boolean isSupportSpdy(String ip) {
        for (String entry : System.getProperty("httpdns.hosts", "").split(",")) {
            String[] parts = entry.substring(entry.indexOf('=') + 1).trim().split(":");
            if (parts[0].equals(ip) && (port(parts, 1) > 0 || port(parts, 2) > 0)) {
                return true;
            }
        }
        return false;
    }

    public void SetErrorByHost(String host, String ip) {
        synchronized (errorAnswers) {
            errorAnswers.add(host + "=" + ip);
        }
    }

    private static int port(String[] parts, int index) {
        return parts.length > index && parts[index].length() > 0 ? Integer.parseInt(parts[index]) : 0;
    }
}
