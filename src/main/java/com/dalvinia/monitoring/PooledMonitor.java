package com.dalvinia.monitoring;

/**
 * Generic base class for monitors that are pooled together.
 * @param <M> peered monitor class
 * @param <P> monitor pool class
 */
public abstract class PooledMonitor<M extends SystemPerformanceMonitorImp, P extends MonitorPool>
    extends SystemPerformanceMonitor<M>
{
    protected final P _pool;
    
    public PooledMonitor(M monitor, P pool)
    {
        super(monitor);
        // A pool is required because close delegates to it.
        if (pool == null) throw new IllegalArgumentException();
        _pool = pool;
    }
    
    public P getPool()
    {
        return _pool;
    }
    
    @Override
    public void close() throws PerformanceMonitorException
    {
        // The pool closes the wrapped monitor and removes this instance from both of its lists.
        _pool.removeMonitor(this);
    }
}
