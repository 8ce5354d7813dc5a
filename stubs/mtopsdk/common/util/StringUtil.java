/* Stand-in for the mtopsdk URL string helper. */
package mtopsdk.common.util;

public class StringUtil {

    public static boolean isHttpsUrl(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }
}
