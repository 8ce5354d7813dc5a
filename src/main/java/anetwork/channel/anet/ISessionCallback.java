/*
 * Single-method callback that receives each ASessionCallbackParam through onSessionCallback.
 */
package anetwork.channel.anet;

/**
 * 接收Session事件的StreamCb {@link ASessionCallbackDispatcher}
 */
public interface ISessionCallback {

    void onSessionCallback(ASessionCallbackParam sessionCallbackParam);
}
