/*
 * Keeps one persistent link per ip:port and opens, tracks and reopens its main SPDY session.
 * addTask registers a link's config and listener under an "ip:port" key, and createMainStream
 * later builds the session for that key through a PersistentTask. It stores the session in the
 * link wrapper and maps it to its PersistentResult so that onRequest can reach that result.
 * onFailed drops both entries and schedules a new createMainStream after a random delay. The two
 * static maps are each guarded by locking the map itself, and both createMainStream overloads lock
 * the class.
 */
package anetwork.channel.persistent;

import android.text.TextUtils;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelablePersistentRetryHandler;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.net.URL;
import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.android.spdy.SpdySession;

public class PersistentEngine {
    private final static String TAG = "ANet.PersistentEngine";

    /** key-SpdySession value-PersistentResult */
    private static final HashMap<SpdySession, PersistentResult> SESSION_CALLBACK_MAP = new HashMap<SpdySession, PersistentResult>();

    /**
     * key-ip+":"+port</br>
     * value-PersistentLinkWrapper , 长连接对象</br>
     */
    private static final HashMap<String, PersistentLinkWrapper> IP_PORT_LINK_MAP = new HashMap<String, PersistentLinkWrapper>();

    /**
     * Key under which NetworkSharePerferenceMgr stores the time, in milliseconds, of the last
     * main-session attempt.
     */
    private final static String LAST_PERSISTENT_DATE = "LAST_PERSISTENT_DATE";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, the window used by the no-retry rule in
     * createMainStream.
     */
    private final static long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * 添加待发送的长连接任务 ps:前提是确定config的host和port都存在
     * 
     */
    public static void addTask(RequestConfig config) {
        TBSdkLog.i(TAG, "[addTask]");
        String ip = config.getHost();
        String port = config.getPort();
        String key = getKey(ip, port);

        if (!TextUtils.isEmpty(key)) {
            synchronized (IP_PORT_LINK_MAP) {
                PersistentLinkWrapper wrapper;
                // A link already registered for this key keeps its config, listener and session;
                // only the request is replaced, so heartbeat and retry settings from the first
                // config stay in force.
                if (IP_PORT_LINK_MAP.get(key) != null) {
                    wrapper = IP_PORT_LINK_MAP.get(key);
                    wrapper.config.setRequest(config.getRequest());
                    TBSdkLog.i(TAG, "current heartbeat:" + wrapper.config.getHeartInterval());
                } else {
                    // A first registration stores the given config and a listener that hands
                    // messages to a new MessageDispatcher.
                    wrapper = new PersistentLinkWrapper();
                    wrapper.setConfig(config);
                    ParcelableNetworkListener listener = new ParcelableNetworkListenerWrapper(new MessageDispatcher(), null,
                        null);
                    wrapper.setListener(listener);
                }
                IP_PORT_LINK_MAP.put(key, wrapper);
            }
        } else {
            TBSdkLog.i(TAG, "key is empty");
        }

    }

    /**
     * 创建主流连接 ps:多请求并发无用，一个请求成功就可以。
     */
    synchronized public static SpdySession createMainStream(String domain) {
        // Only the one domain accepted by domainToHostPort resolves; any other domain yields null.
        HostPort hp = domainToHostPort(domain);
        if (hp == null) {
            return null;
        }
        return createMainStream(hp.host, hp.port);
    }

    synchronized private static SpdySession createMainStream(String ip, String port) {
        // No session is built while the app is in the background.
        if (XState.isAppBackground()) {
            TBSdkLog.i(TAG, "app is background ,not need create MainStream");
            return null;
        }
        TBSdkLog.i(TAG, "app is foreground,create MainStream");
        String key = getKey(ip, port);
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Only keys registered by addTask can get a main session.
        RequestConfig config = PersistentEngine.getMainSessionConfig(key);
        if (config == null) {
            TBSdkLog.i(TAG, "Not found persistent request ip:prot=" + key);
            return null;
        }

        // Locking the config serializes attempts on the same link, so a session already stored by
        // an earlier attempt is returned instead of being built again.
        synchronized (config) {
            SpdySession session = getMainStreamSession(ip, port);
            if (session != null) { // 如果拿出来的session！=null，直接返回出来。
                TBSdkLog.d(TAG, "Persistent Link has Created, Return");
                return session;
            }
            // 不需要重试时，距上次创建不足一天则不再创建
            if (!config.isNeedRetry()) {
                long now = System.currentTimeMillis();
                long last = NetworkSharePerferenceMgr.get(LAST_PERSISTENT_DATE);

                // Math.abs also covers a clock that moved backwards; for example, a last attempt
                // 3,600,000 ms ago is within 86,400,000, so nothing is built, while one 90,000,000
                // ms ago resets the retry count and goes on.
                if (Math.abs(now - last) <= ONE_DAY) {
                    TBSdkLog.i(TAG, "main stream has created more than max times");
                    return null;
                } else {
                    config.resetRetryTime();
                }
            }

            // When a retry handler is set, its URL replaces the config's original URL; a blank URL
            // or any exception ends the attempt with null.
            ParcelablePersistentRetryHandler retryCallBack = config.getRetryCallBack();
            if (retryCallBack != null) {
                try {
                    String retryFullUrl = retryCallBack.getRetryUrl();

                    if (TextUtils.isEmpty(retryFullUrl)) {
                        TBSdkLog.i(TAG, "retry url is null or blank");
                        return null;
                    }
                    config.setOrigUrl(new URL(retryFullUrl));
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "getRetry error", e);
                    return null;
                }
            }

            // The listener comes from the wrapper stored by addTask, not from the config.
            ParcelableNetworkListener listener = getMainStreamListener(key);
            if (listener == null) {
                TBSdkLog.i(TAG, "main stream's listener is null,return");
                return null;
            }

            long start = System.currentTimeMillis();
            PersistentTask persistentTask = new PersistentTask(config, null, null, listener);
            // createMainSession returns the PersistentResult that tracks the session, which stays
            // null when the connection could not be opened.
            PersistentResult callback = persistentTask.createMainSession();

            SpdySession newSession = callback.getSession();

            // The timestamp and retry count below are updated even when newSession is null, so a
            // failed attempt still counts toward the one-day rule.
            updateMapCache(ip, port, newSession, callback);
            NetworkSharePerferenceMgr.put(LAST_PERSISTENT_DATE, System.currentTimeMillis());
            config.setCurrentRetryTimes(config.getCurrentRetryTimes() + 1);
            TBSdkLog.i(TAG, "retry time:" + config.getCurrentRetryTimes() + " consume:"
                    + (System.currentTimeMillis() - start));

            return newSession;
        }
    }

    /**
     * Forwards a user request to the PersistentResult stored for this session, which restarts its
     * heartbeat if stopped; unknown sessions are only logged.
     */
    public static void onRequest(SpdySession session) {
        synchronized (SESSION_CALLBACK_MAP) {
            PersistentResult callback = SESSION_CALLBACK_MAP.get(session);
            if (callback != null) {
                callback.onRequest();
            } else {
                TBSdkLog.i(TAG, "cannot found main stream callback");
            }

        }
    }

    public static SpdySession getMainStreamSession(String domain) {
        HostPort hp = domainToHostPort(domain);
        if (hp == null) {
            return null;
        }
        return getMainStreamSession(hp.host, hp.port);
    }

    /**
     * Returns the session stored in the link wrapper, or null when the key is unregistered or no
     * session is held.
     */
    private static SpdySession getMainStreamSession(String ip, String port) {
        SpdySession session = null;
        synchronized (IP_PORT_LINK_MAP) {
            PersistentLinkWrapper wrapper = IP_PORT_LINK_MAP.get(getKey(ip, port));
            if (wrapper != null)
                session = wrapper.session;
            TBSdkLog.i(TAG, "[getMainStreamSession] session:" + session);
        }
        return session;
    }

    /**
     * Stores a new session in the link wrapper and maps it to its result; with a null callback
     * nothing is stored.
     */
    private static void updateMapCache(String ip, String port, SpdySession session, PersistentResult callback) {
        if (callback == null) {
            return;
        }

        // Locks are taken in the order callback, IP_PORT_LINK_MAP, SESSION_CALLBACK_MAP.
        synchronized (callback) {
            // 如果已经初始化完成，不再存map表里
            if (callback.isCancelled() || callback.isDone()) {
                TBSdkLog.i(TAG, "persistener request has finished or be canceled");
                return;
            }
            synchronized (IP_PORT_LINK_MAP) {
                PersistentLinkWrapper wrapper = IP_PORT_LINK_MAP.get(getKey(ip, port));
                if (wrapper != null) {
                    wrapper.session = session;
                }
            }
            synchronized (SESSION_CALLBACK_MAP) {
                // A null session still overwrites the wrapper's session but adds no map entry,
                // since a null key could never be looked up by onRequest.
                if (session != null) {
                    SESSION_CALLBACK_MAP.put(session, callback);
                }
            }
        }
    }

    private static ParcelableNetworkListener getMainStreamListener(String key) {
        synchronized (IP_PORT_LINK_MAP) {
            if (TextUtils.isEmpty(key) || !IP_PORT_LINK_MAP.containsKey(key)) {
                return null;
            } else {
                PersistentLinkWrapper wrapper = IP_PORT_LINK_MAP.get(key);
                if (wrapper != null) {
                    return wrapper.getListener();
                }
            }
        }

        return null;
    }

    /**
     * Gives back the config stored by addTask, or null for an empty or unregistered key.
     */
    private static RequestConfig getMainSessionConfig(String key) {
        synchronized (IP_PORT_LINK_MAP) {
            if (TextUtils.isEmpty(key) || !IP_PORT_LINK_MAP.containsKey(key)) {
                return null;
            } else {
                PersistentLinkWrapper wrapper = IP_PORT_LINK_MAP.get(key);
                return wrapper.getConfig();
            }
        }
    }

    /**
     * Called from PersistentResult when the session fails or its stream closes: it forgets the
     * session, then schedules createMainStream again.
     */
    public static void onFailed(String ip, String port) {
        String key = getKey(ip, port);
        if (TextUtils.isEmpty(key)) {
            return;
        } else {
            // 清除回调
            SpdySession session = getMainStreamSession(ip, port);
            if (session != null) {
                synchronized (SESSION_CALLBACK_MAP) {
                    SESSION_CALLBACK_MAP.remove(session);
                }
            }
            // 避免保持错误的链接行为session
            synchronized (IP_PORT_LINK_MAP) {
                PersistentLinkWrapper wrapper = IP_PORT_LINK_MAP.get(getKey(ip, port));
                if (wrapper != null) {
                    wrapper.session = null;
                }
            }

            // 随机延时后重新发起一个链接
            Task task = new Task(new Runnable() {

                @Override
                public void run() {

                    retry(ip, port);

                }
            });

            // Math.random() * 30 is below 30, so the cast gives 0 to 29 seconds; for example 0.57
            // gives 17.1, then 17, then 17,000 ms.
            int delayTime = (int) (Math.random() * 30);
            long mills = delayTime * 1000;
            DelayTaskMgr.sendTaskDelayed(task, mills);
            TBSdkLog.i(TAG, "延时多少毫秒:" + mills);

        }

    }

    /**
     * Goes through the same checks as a first attempt, so a retry in the background, on an
     * unregistered key or inside the no-retry day returns null.
     */
    private static void retry(String ip, String port) {
        TBSdkLog.i(TAG, "try to retry()");
        PersistentEngine.createMainStream(ip, port);
    }

    /**
     * Returns "ip:port", or null when the ip is empty, which callers treat as "nothing to do".
     */
    private static String getKey(String ip, String port) {
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port + "")) {
            return null;
        }
        return ip + ":" + port;
    }

    /**
     * Host and port parsed back from an "ip:port" key.
     */
    static class HostPort {
        public String host;
        public String port;
    }

    /**
     * 仅支持api.m.taobao.com，取第一个已登记的ip:port
     */
    private static HostPort domainToHostPort(String domain) {
        // Domain matching ignores case.
        if (!TextUtils.isEmpty(domain) && "api.m.taobao.com".equalsIgnoreCase(domain)) {
            HostPort hp = new HostPort();

            synchronized (IP_PORT_LINK_MAP) {
                if (IP_PORT_LINK_MAP.size() > 0) {
                    // HashMap iteration order is unspecified, so with several links registered the
                    // chosen one can be any of them.
                    for (String key : IP_PORT_LINK_MAP.keySet()) {
                        if (!TextUtils.isEmpty(key)) {
                            // Splitting on ":" must give exactly two parts; an address that
                            // contains colons yields more and that key is skipped.
                            String[] strs = key.split(":");
                            if (strs != null && strs.length == 2) {
                                hp.host = strs[0];
                                hp.port = strs[1];
                                return hp;
                            }
                            TBSdkLog.i(TAG, "kv == null or lenght !=2");
                        } else {
                            TBSdkLog.i(key, "persister config key is empty");
                        }
                    }
                }
            }
            // With no usable key, host and port stay null; getKey then yields null, so callers
            // return null.
            return hp;
        } else {
            return null;
        }
    }

}
