/*
 * Builds fixed-size thread pools whose idle threads expire, wrapped so that callers cannot
 * reconfigure them.
 */
package app.remote;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of the executor factory.
 *
 */
final class DefaultExecutorFactory implements ExecutorFactory {
    @Override
    public final ExecutorService newExecutor(int maxSize, ThreadFactory threadFactory, int tag) {
        long SHORT_IDLE_TIME = 60;

        // Core and maximum size are both maxSize, and the queue is unbounded, so extra tasks wait
        // in the queue instead of adding threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize,
                SHORT_IDLE_TIME, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory);
        // Lets even core threads exit after 60 idle seconds.
        executor.allowCoreThreadTimeOut(true);

        return Executors.unconfigurableExecutorService(executor);
    }
}
