/*
 * Holds one process-wide cached thread pool, created along with the class, whose threads come from
 * a PriorityThreadFactory at Thread.MAX_PRIORITY; getInstance always returns the same provider and
 * getExecutor the same pool.
 */
package com.talraro.unitelavie.service.core.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DefaultExecutorProvider
{
    private static final DefaultExecutorProvider provider = new DefaultExecutorProvider();

    private final Executor executor;

    private DefaultExecutorProvider()
    {
        executor = Executors.newCachedThreadPool(new PriorityThreadFactory(Thread.MAX_PRIORITY));
    }

    public static DefaultExecutorProvider getInstance()
    {
        return provider;
    }

    public Executor getExecutor()
    {
        return executor;
    }
}
