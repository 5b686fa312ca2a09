package com.dalvinia.monitoring;

import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collection of remote monitors.
 * This provides a slightly more efficient way to monitor multiple servers than having individual monitors as it means
 * only one thread is used to collect the data from all servers.
 * @param <I> peered monitor type
 * @param <M> pooled monitor type
 */
public abstract class MonitorPool<I extends SystemPerformanceMonitorImp,
                                  M extends PooledMonitor<I, ? extends MonitorPool>,
                                  A>
{
    protected final List<M> _monitors;
    protected final DataCollectionRunner<PooledDataCollectionTask<I>> _data_collector;
    
    protected MonitorPool(String name, AtomicInteger namecounter, ThreadGroup threads,
                          PooledDataCollectionTask<I> task)
    {
        if (task == null) throw new NullPointerException();
        // The runner gets a read-only view backed by the task's list, so it sees later additions
        // and removals.
        _data_collector = new DataCollectionRunner<PooledDataCollectionTask<I>>(name, namecounter, threads,
                          task, Collections.unmodifiableCollection(task._monitors));
        _monitors = new ArrayList<M>();
    }
    
    /**
     * Closes the pool and all monitor instances in the pool.
     */
    public void close()
        throws PerformanceMonitorException
    {
        // Holding the start/stop lock keeps add and remove from interleaving with shutdown.
        synchronized (_data_collector.getStartStopLock())
        {
            _data_collector.stop();
            // The task closes every wrapped monitor and terminates. The pooled wrappers are then
            // just dropped, without calling their close, which would re-enter removeMonitor.
            _data_collector.getTask().close();
            _monitors.clear();
        }
    }
    
    /**
     * Check if the pool has any monitors
     * @return true if the pool is monitoring any resources else false
     */
    public boolean hasMonitors()
    {
        synchronized (_data_collector.getStartStopLock())
        {
            return !(_monitors.isEmpty());
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Close may run twice here, once explicitly and once during finalization.
        close();
        super.finalize();
    }
    
    public abstract M getRemoteMonitor(A network_address)
        throws PerformanceMonitorException;
           
    /**
     * The task's monitor list and _monitors are changed together under one lock to keep them in
     * step.
     */
    protected void addMonitor(M instance)
    {
        synchronized(_data_collector.getStartStopLock())
        {
            _data_collector.getTask()._monitors.add(instance._monitor);
            _monitors.add(instance);
        }
    }
    
    /**
     * Stops tracking the performance data from a monitor instance associated with the pool.
     * @param instance monitor to remove
     */
    public void removeMonitor(M instance)
        throws PerformanceMonitorException
    {
        synchronized(_data_collector.getStartStopLock())
        {
            // This closes the wrapped monitor, not the PooledMonitor, so it does not recurse into
            // PooledMonitor.close.
            instance._monitor.close();
            _data_collector.getTask()._monitors.remove(instance._monitor);
            _monitors.remove(instance);
        }
    }
    
    public void setSampleInterval(Duration interval)
    {
        _data_collector.getTask().setInterval(interval);
    }
    
    public Duration getSampleInterval()
    {
        return _data_collector.getTask().getInterval();
    }
}
