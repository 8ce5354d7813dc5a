package anetwork.channel;

/**
 * {@link NetworkCallBack}中各回调接口的基础接口.
 *
 */
public interface NetworkListener {
}
