/*
 * Holds one request's configuration and builds the three statistics collaborators that report on
 * it, each given the same user context, background handler, listener and config. The cache hooks
 * are defaults that report no cache: getCache returns null, refreshCache returns false and
 * callbackCacheResult does nothing.
 */
package anetwork.channel.entity;

import android.os.Handler;

import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsMonitor;
import anetwork.channel.statist.StatisticsMonitorImp;

import java.security.InvalidParameterException;

public class Task {
    protected RequestConfig     config;
    protected StatisticsMonitor minMonitor;
    protected Repeater          repeater;
    protected Statistics        statistcs;

    /**
     * The URL is checked here so later code can call config.getOrigUrl() without a null check. Both
     * failures throw the unchecked InvalidParameterException.
     */
    public Task(RequestConfig config, ParcelableObject userContext, Handler backgroundHandler,
                ParcelableNetworkListener networkCallback) {
        if (config == null) {
            throw new InvalidParameterException("request is null");
        }
        if (config.getOrigUrl() == null) {
            throw new InvalidParameterException("url is null");
        }

        this.config = config;
        // Built only after both checks pass, so each collaborator receives a config with a
        // non-null original URL.
        minMonitor = new StatisticsMonitorImp(userContext, backgroundHandler, networkCallback, config);
        repeater = new Repeater(userContext, backgroundHandler, networkCallback, config);
        statistcs = new Statistics(config);
    }

    /**
     * Null means no cached response is available.
     */
    protected Response getCache() {
        return null;
    }

    protected boolean refreshCache(Response response) {
        return false;
    }

    protected void callbackCacheResult(Response response) {

    }

    class ResponseCache {
        /**
         * Always false in this default.
         */
        public boolean isNeedSendSocket() {
            return false;
        }
    }

}
