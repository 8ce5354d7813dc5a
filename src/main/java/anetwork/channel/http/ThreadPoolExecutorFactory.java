/*
 * Builds thread pools of prioritized daemon threads and lazily keeps one shared default pool. The
 * default is created on the first call under the class lock, so concurrent first callers get the
 * same instance.
 */
package anetwork.channel.http;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工厂
 */
public class ThreadPoolExecutorFactory {

    private static ThreadPoolExecutor defaultExecutor;

    /**
     * 异步Http请求和DNS预解析共用的线程池
     */
    public static synchronized ThreadPoolExecutor getDefaulThreadPoolExecutor() {
        if (defaultExecutor == null) {
            // Four core and four max threads with an unbounded queue: work beyond four running
            // tasks waits in the queue instead of starting threads or being rejected.
            defaultExecutor = createExecutor(Thread.NORM_PRIORITY, 4, 4, 60, 0);
        }
        return defaultExecutor;
    }

    /**
     * @param priority 线程优先级
     * @param coreSize 核心线程数
     * @param maxSize 最大线程数
     * @param keepAliveSeconds 空闲线程存活秒数
     * @param queueSize 队列长度，0为不限
     */
    public static ThreadPoolExecutor createExecutor(final int priority, int coreSize, int maxSize,
            int keepAliveSeconds, int queueSize) {
        // A zero size gives an unbounded queue, in which case the pool never grows past coreSize.
        // A positive size gives a bounded queue, and once that queue and maxSize threads are full,
        // the default handler rejects new tasks by throwing.
        BlockingQueue<Runnable> queue = queueSize == 0 ? new LinkedBlockingQueue<Runnable>()
                : new ArrayBlockingQueue<Runnable>(queueSize);
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // For example, ANet-5-3 is the third thread made at priority 5. The count belongs
                // to each factory, so every executor numbers its threads from 1.
                Thread thread = new Thread(r, "ANet-" + priority + "-" + count.incrementAndGet());
                thread.setPriority(priority);
                // Daemon threads do not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,
                queue, factory);
        // Core threads also end after keepAliveSeconds idle, so an unused pool holds no threads.
        // This setting makes the executor throw if keepAliveSeconds is zero.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
