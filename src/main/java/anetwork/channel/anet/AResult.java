/*
 * Blocking result used when no listener wants callbacks. Body chunks collect in an in-memory
 * stream and are copied into the NetworkResponse when data finishes or the stream closes with
 * SPDY_OK. Status codes come from the response code, session failure, cancellation or timeout.
 * Every write is gated on bDone, so once the result is finished later callbacks no longer change
 * the response; get waits on the latch, then finishes.
 */
package anetwork.channel.anet;

import anetwork.channel.NetworkErrorConstant;
import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyStatusCode;

public class AResult extends AsyncResult {

    private static final String TAG = "ANet.AResult";

    /**
     * Starts with the timeout code, so a response returned before any callback reports a timeout.
     */
    private NetworkResponse mResponse = new NetworkResponse(NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR);

    /**
     * Set to null once writeToResponse has copied and closed it.
     */
    protected ByteArrayOutputStream mOutStream = new ByteArrayOutputStream();


    public AResult(RequestConfig config, Repeater forward, Statistics statistcs) {
        super(config, forward, statistcs);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!bDone) {
            // Cancelling before completion records the cancel code; super.cancel then marks the
            // result done.
            mResponse.setStatusCode(NetworkErrorConstant.API_CONN_CANCEL);
        }
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public Response get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Already finished: returns at once with statistics refreshed, without waiting.
        if (bDone) {
            mResponse.setStatisticData(mStatistcs.getStatisticData());
            return mResponse;
        }
        // await returns false on expiry instead of throwing, so doFinish runs either way. If a
        // stream close already released the latch, bDone is true and doFinish keeps its status;
        // otherwise it marks a timeout.
        mCountDownLatch.await(timeout, unit);
        doFinish();
        bDone = true;
        mResponse.setStatisticData(mStatistcs.getStatisticData());
        return mResponse;

    }

    /**
     * 同步请求
     */
    @Override
    public Response get() throws InterruptedException, ExecutionException {
        try {
            // Waits 20 seconds by default; any exception yields null.
            return get(20L, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    public void onDataReceiveSize(int index, int length, int total, byte[] out) {
        if (!bDone) {
            try {
                // Each chunk is appended whole; the index, length and total arguments are not used
                // here.
                mOutStream.write(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDataReceiveSize(index, length, total, out);
    }

    @Override
    public void onDataFinished() {
        writeToResponse();
        super.onDataFinished();
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {
        super.onResponseCode(code, headers);
        if (!bDone) {
            mResponse.setConnHeadFields(headers);
            mResponse.setStatusCode(statusCode);
        }
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode statusCode) {
        // A null status skips the response update, but super still marks the result done.
        if (!bDone && statusCode != null) {
            switch (statusCode) {
                case SPDY_OK:
                    // 处理
                    writeToResponse();
                    break;
                case SPDY_CANCEL:
                    mResponse.setStatusCode(NetworkErrorConstant.API_CONN_CANCEL);
                    break;
                default:
                    mResponse.setStatusCode(NetworkErrorConstant.API_SPDY_STREAM_CLOASE_ERROR);
                    break;
            }
        }
        super.onStreamCloseCallback(statusCode);
    }

    @Override
    public void onSessionFailed(int errorCode) {
        if (!bDone) {
            // Overwrites the shared statusCode field as well as the response code.
            statusCode = NetworkErrorConstant.API_SPDY_SERRION_FAILED;
            mResponse.setStatusCode(statusCode);
        }
        super.onSessionFailed(errorCode);

    }

    @Override
    public void doFinish() {
        TBSdkLog.e(TAG, "[doFinish]");
        if (!bDone) {
            // Reached from get after the wait; if no callback finished the request, it is marked
            // as a timeout.
            mResponse.setStatusCode(NetworkErrorConstant.API_SPDY_TIMEOUT_ERROR);
        }
        super.doFinish();
    }

    /**
     * 写数据到Response里面，并关闭ByteArrayOutputStream
     */
    private void writeToResponse() {
        if (!bDone) {
            if (mOutStream != null) {
                byte[] out = mOutStream.toByteArray();
                mResponse.setBytedata(out);
                // Records the body length in bytes.
                mTotalLenght = out.length;
                try {
                    mOutStream.close();
                    // Nulling the stream makes any later call skip the copy.
                    mOutStream = null;
                } catch (Exception e) {
                }

            }
        }
    }
}
