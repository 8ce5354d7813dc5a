package anetwork.channel;

import java.util.List;
import java.util.Map;

/**
 * 通道中回调接口规范.
 * 
 */
public class NetworkCallBack {

    /**
     * 网络请求收到返回码后回调接口.
     *
     */
    public interface ResponseCodeListener extends NetworkListener {
        /**
         * 当收到返回码后会回调该函数.
         *
         * @param httpCode 网络返回码.
         * @param headers   网络返回的Http头部信息
         * @param userContext 用户上下文信息
         * @return 如果返回true则继续请求返回内容，否则则停止加载返回内容并回调{@link FinishListener#onFinished(NetworkEvent.FinishEvent, Object)}.
         */
        boolean onResponseCode(int httpCode, Map<String, List<String>> headers, Object userContext);
    }

    /**
     * 网络请求进度变化回调接口.
     *
     */
    public interface ProgressListener extends NetworkListener {
        /**
         * 收到数据后回调该函数.
         *
         * @param progressEvent 进度事件
         * @param userContext   用户上下文信息
         */
        void onDataReceived(NetworkEvent.ProgressEvent progressEvent, Object userContext);
    }

    /**
     * 请求结束回调接口.
     *
     */
    public interface FinishListener extends NetworkListener {
        /**
         * 请求结束后回调函数.
         *
         * @param finishEvent 结束事件
         * @param userContext 用户上下文信息
         */
        void onFinished(NetworkEvent.FinishEvent finishEvent, Object userContext);
    }

    /**
     * 消息回调接口.
     *
     */
    public interface MessageListener extends NetworkListener {
        /**
         * 收到消息后回调该函数.
         *
         * @param msg 消息内容
         */
        void onMsg(String msg);
    }
}
