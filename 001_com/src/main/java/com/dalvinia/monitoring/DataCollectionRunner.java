/*
 * Runs a periodic data-collection task on its own thread, and starts or stops it depending on
 * whether any of its performance monitors needs background work. Threads come from a
 * SimpleThreadFactory set to daemon, normal priority and the given thread group. The copy
 * constructor takes a clone of another runner's factory, along with its name, naming counter and
 * interval. The task's lock guards the task, and updateRunningState serialises start and stop on
 * the start-stop lock.
 */
package com.dalvinia.monitoring;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.threads.PeriodicTask;
import com.dalvinia.util.threads.PeriodicTaskRunner;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCollectionRunner<T extends PeriodicTask> extends PeriodicTaskRunner<T> {

    public DataCollectionRunner(String name,
                                AtomicInteger namecounter,
                                ThreadGroup group,
                                T task,
                                Collection<? extends SystemPerformanceMonitorImp> monitors)
    {
        super(createThreadFactory(group),task,task.getLock());
        // An empty collection is accepted, in which case updateRunningState always stops the
        // runner.
        if (monitors == null)
            throw new NullPointerException();
        _performance_monitors = monitors;
        _naming_counter = namecounter;
        setName(name);
        // initially set to the default performance counter refresh interval.
        getTask().setInterval(SystemProperties.getInstance().getDefaultPerformanceCounterRefreshInterval());
    }

    public DataCollectionRunner(DataCollectionRunner<?> copy, T task, Collection<? extends SystemPerformanceMonitorImp> monitors) {
        super(copy.getThreadFactory().clone(),task,task.getLock());
        if (monitors == null)
            throw new NullPointerException();
        _performance_monitors = monitors;
        _naming_counter = copy._naming_counter;
        setName(copy.getName());
        // Carries the interval over in the new task's clock units, so both tasks get the same
        // period.
        getTask().setInterval(copy.getTask().getInterval(task._clock.units), task._clock.units);
    }
    
    public void setPriority(int priority) {
        // The factory setting applies to threads created later; the running thread, if there is
        // one, is changed directly.
        getThreadFactory().setPriority(priority);
        Thread t = getActiveThread();
        if (t != null) {
            t.setPriority(priority);
        }
    }
    
    public SimpleThreadFactory getThreadFactory() {
        return (SimpleThreadFactory) _thread_factory;
    }
    
    public void updateRunningState() {
        // The check and the start or stop happen under one lock, so two concurrent calls cannot
        // interleave them. The loop stops at the first monitor that needs background operation.
        synchronized (getStartStopLock()) {
            boolean should_run = false;
            for (SystemPerformanceMonitorImp monitor : _performance_monitors) {
                if (monitor.requiresBackgroundOperation()) {
                    should_run = true;
                    break;
                }
            }
            if (should_run) {
                this.start();
            } else {
                this.stop();
            }
        }
    }
    
    @Override
    public String createName() {
        String name = super.createName();
        if (_naming_counter != null) {
            // A shared counter makes names unique across the runners that share it: a base name X
            // becomes X1, then X2. Without a counter the base name is used unchanged.
            name += _naming_counter.incrementAndGet();
        }
        return name;
    }

    private final Collection<? extends SystemPerformanceMonitorImp> _performance_monitors;
    private final AtomicInteger _naming_counter;
    
    private static SimpleThreadFactory createThreadFactory(ThreadGroup threads) {
        SimpleThreadFactory factory = new SimpleThreadFactory();
        factory.setDaemon(Boolean.TRUE);
        factory.setThreadGroup(threads);
        factory.setPriority(Thread.NORM_PRIORITY);
        return factory;
    }
}
