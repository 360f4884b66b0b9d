package app.remote;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Creates executors.
 * <p>
 * Use {@link ExecutorFactoryHolder} to get the singleton
 * instance of this class.
 * </p>
 *
 */
public interface ExecutorFactory {
    /**
     * The default factory ignores tag.
     */
    ExecutorService newExecutor(int maxSize, ThreadFactory threadFactory, int tag);
}
