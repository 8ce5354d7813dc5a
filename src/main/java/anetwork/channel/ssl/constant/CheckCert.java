/*
 * Certificate check results as int codes; only NOT_USEABLE, with code -1, is defined.
 */
package anetwork.channel.ssl.constant;

/**
 * 证书校验结果
 */
public enum CheckCert {
    NOT_USEABLE(-1);

    private final int value;

    CheckCert(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
