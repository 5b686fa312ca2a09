package com.dalvinia.monitoring;

import com.dalvinia.util.Clock;
import com.dalvinia.util.threads.PeriodicTask;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a generic task for collecting data from an abstract set of system monitors.
 * @param <M> monitor type
 */
public abstract class PooledDataCollectionTask<M extends SystemPerformanceMonitorImp>
    extends PeriodicTask
{
    public PooledDataCollectionTask(Clock clock)
    {
        super(clock);
    }
    
    public PooledDataCollectionTask(Clock clock, Object mutex)
    {
        super(clock, mutex);
    }
    
    /**
     * Close all monitor instances and terminate the task.
     * After calling close() the pool and all associated monitors can no longer be used.
     */
    protected void close()
        throws PerformanceMonitorException
    {
        // The monitor list is iterated and cleared under the task lock. Termination happens after
        // the lock is released.
        synchronized(getLock())
        {
            // If one close throws, the remaining monitors stay open, the list is not cleared and
            // the task is not terminated.
            for (M wrapped : _monitors) wrapped.close();
            _monitors.clear();
        }
        terminate();
    }

    protected final Collection<M> _monitors = new ArrayList<M>(5);
}
