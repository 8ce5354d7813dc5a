/*
 * SSL modes, each mapped by intValue to a fixed int code: no encryption is 0 and 0-RTT is 1.
 */
package anetwork.channel.ssl.constant;

/**
 * SSL模式
 */
public enum SslMode {
    SSL_NOT_ENCRYPT(0),
    SSL_0_RTT(1);

    private final int value;

    SslMode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
