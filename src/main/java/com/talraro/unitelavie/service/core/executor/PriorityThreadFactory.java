/*
 * Thread factory for executors. Each instance takes a number from a counter shared by all
 * instances and names its threads pool-N-priority-thread-M, where M is counted separately per
 * factory.
 */
package com.talraro.unitelavie.service.core.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads that all run at the given Thread priority.
 */
public class PriorityThreadFactory implements ThreadFactory
{
    private static final AtomicInteger poolNumber = new AtomicInteger(1);

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final int priority;

    /**
     * The priority is clamped to Thread.MIN_PRIORITY..Thread.MAX_PRIORITY.
     */
    public PriorityThreadFactory(int priority)
    {
        // For example, 15 becomes 10 and 0 becomes 1; without the clamp, Thread.setPriority would
        // throw on these values.
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        this.namePrefix = "pool-" + poolNumber.getAndIncrement() + "-priority-thread-";
    }

    @Override
    public Thread newThread(Runnable r)
    {
        Thread thread = new Thread(r, namePrefix + threadNumber.getAndIncrement());
        // Daemon threads do not keep the JVM alive, so the process may exit while they are still
        // running.
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }
}
