/*
 * Hands out one process-wide executor factory, starting as the default pool factory; the volatile
 * field publishes it across threads.
 */
package app.remote;

/**
 * Holds the executor factory in use.
 *
 */
public abstract class ExecutorFactoryHolder {
    private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();

    private static volatile ExecutorFactory factory = defaultFactory;

    public static ExecutorFactory getFactory() {
        return factory;
    }

}
