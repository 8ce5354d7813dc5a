/*
 * Stand-in for the security library that parses the DNS broadcast. It reads one host from the
 * intent's "host" extra and its numeric addresses from the "ips" string-array extra.
 */
package com.taobao.securityjni.bcast;

import android.content.Intent;

import java.net.InetAddress;
import java.util.ArrayList;

public class AppStateManager {

    public static class DomainIP {
        public String name;
        public byte[][] ip;
    }

    public static ArrayList<DomainIP> ParserDomainIP(Intent intent) throws Exception {
        ArrayList<DomainIP> list = new ArrayList<DomainIP>();
        String host = intent.getStringExtra("host");
        String[] ips = intent.getStringArrayExtra("ips");
        if (host != null && ips != null && ips.length > 0) {
            DomainIP item = new DomainIP();
            item.name = host;
            item.ip = new byte[ips.length][];
            for (int i = 0; i < ips.length; i++) {
                item.ip[i] = InetAddress.getByName(ips[i]).getAddress();
            }
            list.add(item);
        }
        return list;
    }
}
