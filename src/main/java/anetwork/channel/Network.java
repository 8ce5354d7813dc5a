package anetwork.channel;

import android.os.Handler;

import java.util.concurrent.Future;

/**
 * {@link Network}接口规范了Http/Spdy通道的行为.
 *
 */
public interface Network {

  /**
   * 发送同步网络请求.
   *
   * @param request   the request.
   * @param userContext a object.
   * @return the response.
   */
  public Response syncSend(Request request, Object userContext);

  /**
   * 发送异步网络请求.
   *
   * @param request   the request.
   * @param context a object.
   * @param handler  the handler
   * @param listener the call back listener
   * @return a {@link Future} object.
   */
  public Future<Response> asyncSend(Request request, Object context, Handler handler, NetworkListener listener);

  /**
   * 初始化长链接
   *
   * @param request
   */
  public void initPersistentLink(Request request);

  /**
   * 注册长链接消息监听
   *
   * @param listener
   * @param tag
   */
  public void registerPersistentLinkListener(NetworkCallBack.MessageListener listener, String tag);

  /**
   * 注册长链接消息监听
   *
   * @param listener
   */
  public void registerPersistentLinkListener(NetworkCallBack.MessageListener listener);

  /**
   * 注销消息监听
   *
   * @param listener
   */
  public void unRegisterPersistentLinkListener(NetworkCallBack.MessageListener listener);

}
