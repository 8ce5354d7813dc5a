/*
 * Submits requests over SPDY and keeps one SpdyAgent per pair of protocol major version and SSL
 * mode in a static table that every caller shares. send makes sure a main-stream session to the
 * original host exists while the app is in the foreground, then hands off to sendSocket.
 * sendSocket builds a SpdyRequest aimed at the IP URL, either submits it on the agent's existing
 * session or lets the agent open one with a new ASessionCallbackDispatcher, and stores the session
 * on the result. upNetWorkType records the current network kind and pushes it to every cached
 * agent; agents created later start with the kind current at that moment.
 */
package anetwork.channel.anet;

import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.persistent.PersistentEngine;
import anetwork.channel.statist.StatisticsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyDataProvider;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;

/**
 * 网络引擎
 * <p>
 * 1.初始化Spdy，并管理缓存多个Spdy通道
 * 2.处理并提交网络请求
 */
public class AEngine {

    private static final String TAG = "ANet.AEngine";

    /**
     * 用来缓存各个通道的对象
     */
    private static Map<String, SpdyAgent> agentTable = new HashMap<String, SpdyAgent>();
    /**
     * 通道权重
     */
    private static SpdySessionKind networkKind = SpdySessionKind.NONE_SESSION;

    /**
     * The read lock covers lookups and the iteration in upNetWorkType; the write lock covers
     * inserting a new agent.
     */
    private static ReadWriteLock rwlock = new ReentrantReadWriteLock();
    private static Lock rlock = rwlock.readLock();
    private static Lock wlock = rwlock.writeLock();

    public static AsyncResult send(RequestConfig config, AsyncResult result) {

        // In the background no main stream is checked or created, but the request is still sent
        // below.
        if (!XState.isAppBackground()) {
            SpdySession sess = PersistentEngine.getMainStreamSession(config.getOrigUrl().getHost());
            if (sess == null) {
                // The current request does not wait for this main stream; it goes through
                // sendSocket after this call returns.
                PersistentEngine.createMainStream(config.getOrigUrl().getHost());
            } else {
                TBSdkLog.i(TAG, "main stream has created");
            }
        } else {
            TBSdkLog.i(TAG, "app is background");
        }
        return sendSocket(config, result);
    }

    /**
     * 全双工压缩协议发起解析请求，原有流程
     */
    public static AsyncResult sendSocket(RequestConfig config, AsyncResult result) {

        SpdySession session = null;

        SpdyAgent agent = getAgent(config);
        // An empty string stands in when there is no IP URL; the value is passed with the submit
        // calls and also logged.
        String ip = config.getIpUrl() == null ? "" : config.getIpUrl().toString();
        // Any method other than POST, compared case-insensitively, is sent as GET.
        String method = getMethod(config.getMethod());

        SpdyRequest request = new SpdyRequest(config.getIpUrl(), method);
        request.addHeaders(Convert.toMap(config.getHeaders()));
        byte[] data = config.getRequestBody();
        SpdyDataProvider provider = new SpdyDataProvider(data);

        try {
            // Set before session lookup, so the elapsed time that doFinish logs includes lookup
            // and submission.
            result.startReqTime = System.currentTimeMillis();
            session = agent.getSession(request);
            result.start();
            // 如果已存在session，则需要注册一个streamcb
            if (session != null) {
                // A reused session needs only this stream's callback, which is the result itself.
                session.submitRequest(request, provider, ip, result);
            } else {
                // With no session, the agent opens one and uses the dispatcher as its session
                // callback, so session events reach each stream whose callback implements
                // ISessionCallback.
                session = agent.submitRequest(request, provider, null, ip, result, new ASessionCallbackDispatcher(), config.getSslContext());
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "SpdyEngine.submitRequest() error ", e);
            UTAdapterUtil.commit("Page_Net_Exception", StatisticsUtil.EVENT_ID_EXCEPTION_COMMON, StatisticsUtil.TYPE_SPDY_INNER_EXCEPTION, "", config.getHost(), StatisticsUtil.getStackMap("SpdyEngine.submitRequest() error.", e));
        }
        result.setSession(session);

        // After the request is submitted, the host's main-stream session, if there is one, is told
        // about the activity.
        SpdySession sess = PersistentEngine.getMainStreamSession(config.getOrigUrl().getHost());
        if (sess != null) {
            PersistentEngine.onRequest(sess);
        }

        if (TBSdkLog.isPrintLog()) {
            // Errors thrown while building log text are swallowed, so logging cannot change the
            // return value.
            try {
                TBSdkLog.i(TAG, "REQUEST_URL:" + ip);
                TBSdkLog.i(TAG, "REQUEST_METHOD:" + method);
                TBSdkLog.i(TAG, "REQUEST_HEADER:" + Convert.toMap(config.getHeaders()) + "");
                TBSdkLog.i(TAG, "REQUEST_BODY:" + (data == null ? "" : new String(data)));
                TBSdkLog.i(TAG, "REQUEST_SSLMODE:" + config.getSslMode());
                TBSdkLog.i(TAG, "[send socket] FINISH THREAD NAME: " + Thread.currentThread().getName() + " session :" + session);
            } catch (Throwable e) {
            }
        }

        return result;
    }

    /**
     * 网络环境信息
     */
    public static void upNetWorkType(NetworkStatusHelper.NetworkStatus networkStatus) {
        // NO and NONE map to no session, G3 to 3G, and GPRS, EDGE and CDMA to 2G; any other status
        // keeps the previous kind. For example, going from G3 to an unlisted status leaves
        // THREE_G_SESSION in place.
        switch (networkStatus) {
            case NO:
                networkKind = SpdySessionKind.NONE_SESSION;
                break;
            case NONE:
                networkKind = SpdySessionKind.NONE_SESSION;
                break;
            case G3:
                networkKind = SpdySessionKind.THREE_G_SESSION;
                break;
            case GPRS:
                networkKind = SpdySessionKind.TWO_G_SESSION;
                break;
            case EDGE:
                networkKind = SpdySessionKind.TWO_G_SESSION;
                break;
            case CDMA:
                networkKind = SpdySessionKind.TWO_G_SESSION;
                break;
            default:
                break;
        }

        // A read lock is enough because only the agents change, not the table.
        rlock.lock();
        try {
            for (Map.Entry<String, SpdyAgent> agentEntry : agentTable.entrySet()) {
                agentEntry.getValue().setSessionKind(networkKind);
            }
        } finally {
            rlock.unlock();
        }

    }

    /**
     * 尝试获取SpdyAgent，如果不存在先创建再获取
     */
    private static SpdyAgent getAgent(RequestConfig config) {
        SpdyAgent agent = null;
        int protocol = config.getProtocolVersion().getMajor();
        String agentKey = String.valueOf(protocol) + config.getSslMode();
        // Fast path: look up under the shared read lock only.
        rlock.lock();
        try {
            if (agentTable.containsKey(agentKey)) {
                agent = agentTable.get(agentKey);
            }
        } finally {
            rlock.unlock();
        }
        if (agent == null) {
            wlock.lock();
            // Looked up again under the write lock, because another thread may have inserted this
            // key between the read unlock and this lock.
            agent = agentTable.get(agentKey);
            try {
                if (agent == null) {
                    agent = SpdyAgent.getInstance(getSpdyVersion(protocol), networkKind);
                    agentTable.put(agentKey, agent);
                }
            } catch (Throwable e) {
                // If creation throws, nothing is stored and null is returned, so the next call
                // tries again.
                TBSdkLog.e(TAG, "new agent failed", e);
            } finally {
                wlock.unlock();
            }
        }
        return agent;
    }

    private static SpdyVersion getSpdyVersion(int majorVersion) {
        // Only major version 2 selects SPDY2; every other value, including 0 or 1, selects SPDY3.
        if (majorVersion == 2)
            return SpdyVersion.SPDY2;
        else
            return SpdyVersion.SPDY3;
    }

    private static String getMethod(String method) {
        if ("POST".equalsIgnoreCase(method)) {
            return "POST";
        } else {
            return "GET";
        }
    }
}
