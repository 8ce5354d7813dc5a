/*
 * Stores long values in one private preferences file through the context that NetworkSdkSetting
 * keeps. Before NetworkSdkSetting.init has stored a context, reads return 0 and writes are
 * silently dropped.
 */
package anetwork.channel.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import anetwork.channel.http.NetworkSdkSetting;

/**
 * 网络库的SharedPreferences，未设置的值为0
 */
public class NetworkSharePerferenceMgr {

    private static final String NAME = "anetwork_channel";

    public static long get(String key) {
        SharedPreferences sp = getPreferences();
        return sp == null ? 0 : sp.getLong(key, 0);
    }

    public static void put(String key, long value) {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            // apply updates memory at once, so a following get sees the value, and writes to disk
            // in the background.
            sp.edit().putLong(key, value).apply();
        }
    }

    private static SharedPreferences getPreferences() {
        Context context = NetworkSdkSetting.context;
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
