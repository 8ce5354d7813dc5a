/*
 * Key/value pair for request parameters; both fields are final, set once in the constructor, and
 * may be null.
 */
package anetwork.channel;

/**
 * 请求参数键值对 {@link Request#getParams()}.
 *
 */
public class Param {

    private final String key;
    private final String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
