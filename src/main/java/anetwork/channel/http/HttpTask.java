/*
 * Drives one request to its end by calling ConnectionHelper.connect repeatedly with the same
 * config, using the repeater and statistcs held by Task. Redirects are followed up to the config's
 * limit, and retries happen when both the Result and the config ask for one. The last Result
 * becomes the NetworkResponse after the finish callbacks. call lets the same logic run on an
 * executor.
 */
package anetwork.channel.http;

import android.os.Handler;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Result;
import anetwork.channel.entity.Task;

import java.util.concurrent.Callable;

public class HttpTask extends Task implements Callable<Response> {

    private final static String TAG = "ANet.HttpTask";

    public HttpTask(RequestConfig config, ParcelableObject context, Handler handler, ParcelableNetworkListener listener) {
        super(config, context, handler, listener);
    }

    public NetworkResponse sync() {
        Result result;

        boolean needNext = false;
        do {
            needNext = false;

            //1、连接网络
            result = ConnectionHelper.connect(config, repeater, statistcs);

            //2、是否需要重定向
            if (config.getFollowRedirects() && result.isNeedRedirect()) {
                // Redirects are counted in the config. Once the current count reaches the maximum,
                // the 3xx Result is kept as the final one.
                if (config.getCurrentRedirectTimes() < config.getMaxRedirectTime()) {
                    config.setCurrentRedirectTimes(config.getCurrentRedirectTimes() + 1);
                    needNext = true;
                }
            }

            //3、是否需要重试
            if (!needNext && result.getNeedRetry()) {
                if (config.isNeedRetry()) {
                    needNext = true;
                }
                config.setCurrentRetryTimes(config.getCurrentRetryTimes() + 1);
            }

        } while (needNext);

        //4、判断线程是否已经被取消
        if (Thread.currentThread().isInterrupted()) {
            result.setHttpCode(NetworkErrorConstant.API_CONN_CANCEL);
        }

        //5、结束回调
        DefaultFinishEvent event = new DefaultFinishEvent(result.getHttpCode(), statistcs.getStatisticData());
        statistcs.onFinish(event);
        repeater.onFinish(event);

        //6、包装返回值
        NetworkResponse rlt = new NetworkResponse(result.getHttpCode(), result.getOut(), result.getHeader());
        rlt.setStatisticData(statistcs.getStatisticData());

        return rlt;
    }

    @Override
    public Response call() throws Exception {
        return sync();
    }
}
