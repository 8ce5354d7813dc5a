/*
 * Stand-in for the mtopsdk app-state store. Values come from system properties named
 * "xstate." + key, e.g. -Dxstate.ua=MyAgent and -Dxstate.background=true.
 */
package mtopsdk.xstate;

public class XState {

    public static String getValue(String key) {
        return System.getProperty("xstate." + key);
    }

    public static boolean isAppBackground() {
        return Boolean.parseBoolean(getValue("background"));
    }
}
