package anetwork.channel;

/**
 * 请求Body的数据来源，由使用者提供 {@link Request#setBodyHandler(IBodyHandler)}.
 *
 */
public interface IBodyHandler {

    /**
     * @return 数据是否已全部读完
     */
    boolean isCompleted();

    /**
     * 读取数据到buffer.
     *
     * @return 读取的字节数
     */
    int read(byte[] buffer);
}
