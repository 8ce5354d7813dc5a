/*
 * Converts header collections into the forms used on each side: single-valued maps become
 * list-valued maps, and Header lists become single-valued maps.
 */
package anetwork.channel.anet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class Convert {

    public static Map<String, List<String>> toListMap(Map<String, String> headers) {
        Map<String, List<String>> responseHead = new HashMap<String, List<String>>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Each value is wrapped in a one-element list, e.g. {"a":"1"} becomes {"a":["1"]};
                // null input gives an empty map.
                List<String> vList = new ArrayList<String>();
                vList.add(headers.get(key));
                responseHead.put(key, vList);
            }
        }

        return responseHead;
    }

    /**
     * 转换添加到SPDY上的Headers
     */
    public static Map<String, String> toMap(List<Header> headers) {
        Map<String, String> ret = new HashMap<String, String>();
        if (headers != null) {
            if (!headers.isEmpty()) {
                // Iterates while synchronized on the list. Entries with a null name or value are
                // skipped, and for a repeated name the later value wins.
                synchronized (headers) {
                    for (int i = 0; i < headers.size(); i++) {
                        Header header = headers.get(i);
                        if (header != null) {
                            String key = header.getName();
                            String value = header.getValue();
                            if (key != null && value != null) {
                                ret.put(key, value);
                            }
                        }
                    }
                }

            }
        }
        return ret;
    }
}
