// Stand-in, not the vendored library: the thread pool package thirdparty.util.concurrent that
// SnmpTrapdSession was built against is served by no package registry, so this small replacement
// hands the work to a java.util.concurrent executor.
package thirdparty.util.concurrent.pool.executor.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs received traps off the receiving thread, one at a time in the order they arrived.
 */
public class TrapExecutor {

    private final ExecutorService executor;

    public TrapExecutor(ExecutorThreadFactory factory) {
        executor = Executors.newSingleThreadExecutor(factory);
    }

    /**
     * Queues the task; after shutdownNow it throws java.util.concurrent.RejectedExecutionException.
     */
    public void execute(Runnable task) throws InterruptedException {
        executor.execute(task);
    }

    /**
     * Stops the worker and drops the queued tasks.
     */
    public void shutdownNow() {
        executor.shutdownNow();
    }
}
