package anetwork.channel.persistent;

/**
 * 长链接重试回调，由使用者提供 {@link anetwork.channel.Request#getRetryCallback()}
 */
public interface IRetryCallback {

    /**
     * @return 重建主流时使用的URL，为空则不再重建
     */
    String getRetryURL();
}
