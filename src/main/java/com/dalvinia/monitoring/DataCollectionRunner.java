/*
 * Runs a periodic collection task on a daemon thread for a set of performance monitors. The thread
 * is started or stopped depending on whether any monitor needs background work. Threads come from
 * a SimpleThreadFactory that the first constructor sets up in the given group at normal priority.
 * The copy constructor clones an existing runner's factory and reuses its name, interval and
 * naming counter. updateRunningState reads the monitors and then starts or stops the runner while
 * holding the start/stop lock.
 */
package com.dalvinia.monitoring;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.threads.PeriodicTask;
import com.dalvinia.util.threads.PeriodicTaskRunner;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCollectionRunner<T extends PeriodicTask> extends PeriodicTaskRunner<T> {
    private final Collection<? extends SystemPerformanceMonitorImp> _performance_monitors;
    /**
     * Shared between a runner and its copies, so generated names keep counting up across all of
     * them; when null, createName adds no suffix.
     */
    private final AtomicInteger _naming_counter;
    
    public DataCollectionRunner(final String name,
                                final AtomicInteger namecounter,
                                final ThreadGroup group, 
                                final T task, 
                                final Collection<? extends SystemPerformanceMonitorImp> monitors) 
    {
        // The base runner is given the task's own lock, so the runner and the task synchronise on
        // the same object.
        super(createThreadFactory(group), task, task.getLock());
        // The monitor collection is required, and it is kept by reference, so later changes to it
        // affect the result of updateRunningState.
        if (monitors == null) throw new NullPointerException();
        _performance_monitors = monitors;
        _naming_counter = namecounter;
        setName(name);
        // The initial period comes from the system-wide default refresh interval.
        getTask().setInterval(SystemProperties.getInstance().getDefaultPerformanceCounterRefreshInterval());
    }
    
    public DataCollectionRunner(final DataCollectionRunner<?> copy,
                                final T task, 
                                final Collection<? extends SystemPerformanceMonitorImp> monitors) {
        // The copy gets a clone of the source runner's thread factory instead of sharing that
        // factory object.
        super(copy.getThreadFactory().clone(), task, task.getLock());
        if (monitors == null) throw new NullPointerException();
        _performance_monitors = monitors;
        _naming_counter = copy._naming_counter;
        setName(copy.getName());
        // The source interval is read in this task's clock units and set back in those same units,
        // so both tasks run with the same period.
        getTask().setInterval(copy.getTask().getInterval(task._clock.units), task._clock.units);
    }
    
    public void setPriority(final int priority) {
        getThreadFactory().setPriority(priority);
        final Thread t = getActiveThread();
        // Only a thread that already exists is changed directly; threads created later take the
        // priority from the factory.
        if (t != null) t.setPriority(priority);
    }

    public SimpleThreadFactory getThreadFactory() {
        return (SimpleThreadFactory) _thread_factory;
    }
    
    /**
     * This method makes adjustments to maintain internal state consistency. 
     * This method is not guaranteed to result in a running state if the running 
     * state of this object does not match the determined state given the state 
     * of the performance monitors.
     */
    public void updateRunningState() {
        // The scan and the resulting start or stop happen under one lock, so no other start or
        // stop call can run between the decision and the action.
        synchronized(getStartStopLock()) {
            boolean should_run = false;
            for (SystemPerformanceMonitorImp monitor : _performance_monitors) {
                // One monitor that needs background operation is enough to run; an empty
                // collection always leads to stop.
                if (monitor.requiresBackgroundOperation()) {
                    should_run = true;
                    break;
                }
            }
            
            if (should_run) {
                start();
            }
            else {
                stop();
            }
        }
    }

    @Override
    public String createName()  {
        String name = super.createName();
        // The counter is incremented on every call; for example, base name "R" with the counter at
        // 2 gives "R3".
        if (_naming_counter != null) name += _naming_counter.incrementAndGet();
        return name;
    }
    
    private static SimpleThreadFactory createThreadFactory(final ThreadGroup threads) {
        final SimpleThreadFactory factory =  new SimpleThreadFactory();
        // Daemon threads do not keep the JVM alive, so a collection thread left running does not
        // block shutdown.
        factory.setDaemon(Boolean.TRUE);
        factory.setThreadGroup(threads);
        factory.setPriority(Thread.NORM_PRIORITY);
        return factory;            
    }
}
