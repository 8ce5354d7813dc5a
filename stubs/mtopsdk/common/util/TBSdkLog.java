/* Stand-in for the mtopsdk log facade: writes through android.util.Log. */
package mtopsdk.common.util;

import android.util.Log;

public class TBSdkLog {

    private final String tag;
    private final StringBuilder builder = new StringBuilder();

    public TBSdkLog(String tag) {
        this.tag = tag;
    }

    public TBSdkLog append(Object value) {
        builder.append(value);
        return this;
    }

    public void i() {
        i(tag, builder.toString());
    }

    public void d() {
        d(tag, builder.toString());
    }

    public static boolean isPrintLog() {
        return true;
    }

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(String.valueOf(tag), String.valueOf(msg), t);
    }
}
