/* Stand-in for the user-tracking (analytics) adapter: each commit is one log line. */
package mtopsdk.common.ut.util;

import android.util.Log;

import java.util.Map;

public class UTAdapterUtil {

    private static final String TAG = "UTAdapterUtil";

    public static void commit(String page, int eventId, Object arg1, String arg2, String arg3, Map<String, String> args) {
        Log.i(TAG, "page=" + page + ", " + getCommitInfo(eventId, arg1, arg2, arg3, args));
    }

    public static void commit(int eventId, Object arg1, String arg2, String arg3, Map<String, String> args) {
        Log.i(TAG, getCommitInfo(eventId, arg1, arg2, arg3, args));
    }

    public static void commit(int eventId, Object arg1, String arg2, String arg3) {
        Log.i(TAG, getCommitInfo(eventId, arg1, arg2, arg3, null));
    }

    public static String getCommitInfo(int eventId, Object arg1, String arg2, String arg3, Map<String, String> args) {
        return "eventId=" + eventId + ", arg1=" + arg1 + ", arg2=" + arg2 + ", arg3=" + arg3 + ", args=" + args;
    }
}
