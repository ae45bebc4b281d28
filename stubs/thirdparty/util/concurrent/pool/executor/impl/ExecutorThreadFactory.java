// Stand-in, not the vendored library: the thread pool package thirdparty.util.concurrent that
// SnmpTrapdSession was built against is served by no package registry, so this small replacement
// makes the daemon worker threads for TrapExecutor with java.util.concurrent.
package thirdparty.util.concurrent.pool.executor.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads that run received traps.
 */
public class ExecutorThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "trap-executor-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
