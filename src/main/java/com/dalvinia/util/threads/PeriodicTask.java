package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Skeleton for running a task accurately at a fixed periodic interval.  Schedules events to match clock scale, i.e.
 * if config event at 5 sec. interval, then expect events at <some int>*5 sec., regardless of when the task was started.
 * Idle threads are awakened if the requested time is before the scheduled update time and subsequent corrections are applied.
 * Note this means it's possible for events to be spinned at a high rate is the interval is configured to be very small.  Checks
 * for termination condition before each run.
 * 
 * Use tryRunTask to delegate raw exception handling to subclasses when an exception occurred within the dedicated
 * thread.
 */
public abstract class PeriodicTask implements Runnable
{
    public PeriodicTask(Clock clock)
    {
        this(clock, null);
    }
    
    /**
     * Without a lock object the task locks on itself. Scheduling calls and the event loop all
     * synchronize on it.
     */
    public PeriodicTask(Clock clock, Object lock)
    {
        _clock = clock;
        if (lock == null)
            lock = this;
        _lock = lock;
        // Anchors the schedule, so runs fall on this time plus whole intervals.
        _next_sample_collection_time = _clock.getTime();
        // The defaults are a 15 s interval and a 20 ms early-wakeup threshold. setInterval runs
        // first, while the threshold is still 0.
        setInterval(15, TimeUnit.SECONDS);
        setEarlyWakeupThreshold(20, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Sets the sampling interval
     */
    public void setInterval(Duration interval)
    {
        setInterval(interval.value, interval.units.time_unit);
    }

    /**
     * Sets the sampling interval
     */
    public void setInterval(long time, TimeUnit unit)
    {
        // Zero is rejected because pauseForNextUpdate takes a remainder by the interval.
        if (time <= 0)
            throw new IllegalArgumentException("Invalid interval: " + time + " <= 0");
        // Fields ending in _cu hold values in _clock.units.
        final long newinterval = _clock.units.convert(time, unit);
        // Only a wake still more than the threshold away is shifted, by the change in interval.
        // For example, a wake due at 60 s moves to 50 s when the interval changes from 15 s to 5
        // s.
        synchronized (_lock)
        {
            // If we're currently sleeping then adjust the next scheduled time to reflect the new interval and then
            // wake the waiting thread
            if (_next_sample_collection_time - _clock.getTime() > _early_wakeup_threshold_cu)
                _next_sample_collection_time += newinterval - _interval_cu;
            _interval_cu = newinterval;
            // Wakes the waiting loop so it recomputes its delay from the shifted time.
            _lock.notifyAll();
        }
    }

    /**
     * Returns the sampling interval
     */
    public long getInterval(TimeUnit unit)
    {
        synchronized (_lock)
        {
            return unit.convert(_interval_cu, _clock.units);
        }
    }

    /**
     * Returns the sampling interval
     */
    public Duration getInterval()
    {
        return Duration.millisecondsToDuration(getInterval(TimeUnit.MILLISECONDS));
    }
    
    public void setEarlyWakeupThreshold(Duration time)
    {
        setEarlyWakeupThreshold(time.value, time.units.time_unit);
    }
    
    public void setEarlyWakeupThreshold(long time, TimeUnit unit)
    {
        // Zero is allowed, and the loop then wakes only when the time is due.
        if (time < 0)
            throw new IllegalArgumentException("Invalid wakup threshold: " + time + " < 0");
        synchronized (_lock)
        {
            _early_wakeup_threshold_cu = _clock.units.convert(time, unit);
        }
    }
    
    /**
     * Schedules the next execution after the given delay and wakes the waiting thread.  An optional
     * reschedule only takes effect if it moves the next execution earlier.
     */
    public void rescheduleIn(long time, TimeUnit unit, boolean optional)
    {
        // Must determine offset time when scheduling in order to avoid race conditions
        final long requested_update_at = _clock.getTime() + _clock.units.convert(time, unit);
        // Times are compared by subtraction so their order holds even if clock values wrap past
        // Long.MAX_VALUE.
        synchronized (_lock)
        {
            // If this is an optional reschedule, then only shorten the time
            if (! optional || (requested_update_at - _next_sample_collection_time < 0))
            {
                _next_sample_collection_time = requested_update_at;
                _lock.notifyAll();
            }
        }
    }

    /**
     * Schedules the next execution after the given delay and wakes the waiting thread.  An optional
     * reschedule only takes effect if it moves the next execution earlier.
     */
    public void rescheduleIn(Duration time, boolean optional)
    {
        rescheduleIn(time.value, time.units.time_unit, optional);
    }
    
    /**
     * @return the next clock time at which the event is scheduled to wakeup
     */
    public long getScheduledWakeupClockTime()
    {
        synchronized (_lock)
        {
            return _next_sample_collection_time;
        }
    }
    
    /**
     * Called whenever a clock interval interrupt is triggered
     */
    protected abstract void runTask() throws Exception;
    
    /**
     * Does one cycle of the loop
     */
    protected final void tryRunTask()
    {
        // Exceptions and VirtualMachineErrors go to handleException and the loop continues. Other
        // Errors propagate and end the loop.
        if (DEBUG_TIMING)
            Debug.log.out("PeriodicTask(" + Thread.currentThread().getName() + ") running task");
        try
        {
            runTask();
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
        catch (VirtualMachineError vme)
        {
            handleException(vme);
        }
    }
    
    /**
     * Runs the event loop
     */
    protected void runOperationLoop()
    {
        while (checkRunning())
        {
            try
            {
                pauseForNextUpdate();
            }
            catch (InterruptedException ex)
            {
                // After an interrupted pause, the task still runs this cycle.
                handleException(ex);
            }
            tryRunTask();
        }
    }
    
    /**
     * Runs the event loop
     */
    @Override
    public void run()
    {
        // The lock is held for the whole loop, including runTask. Other threads get it only while
        // the loop is waiting.
        synchronized (getLock())
        {
            runOperationLoop();
        }
    }
    
    /**
     * The lock guarding the schedule; held by the thread running the event loop
     */
    public final Object getLock()
    {
    	return _lock;
    }

    /**
     * @return clock object controlling schedule
     */
    public final Clock getClock()
    {
    	return _clock;
    }

    /**
     * Subclasses can implement exception handling strategy.  Default implementation just logs the exception
     */
    protected void handleException(Throwable t)
    {
        Debug.log.out("PeriodicEvent - exception during event loop", t);
    }

    /**
     * Subclasses can overwrite this method to make their own custom loop
     * @return false when the event loop should terminate
     */
    protected boolean checkRunning()
    {
        // The loop runs only while _active_thread holds the calling thread.
        if (_active_thread.get() == Thread.currentThread())
            return true;
        return false;
    }
    
    /**
     * Terminates the scheduler event loop
     * @return true if successful
     */
    protected boolean terminate()
    {
        // Succeeds only when called from the active thread itself.
        return _active_thread.compareAndSet(Thread.currentThread(), null);
    }

    /**
     * Waits until the next interval-aligned update time.  If woken while the remaining time is still greater
     * than the early wakeup threshold and the task is still running, goes back to sleep.
     */
    protected void pauseForNextUpdate() throws InterruptedException
    {
        synchronized (_lock)
        {
            // After an interrupt we can be out our interrupt by an unknown number of
            // ticks and thus our next event may no longer be an even multiple of the
            // interval.  Calculate the next event based on the last even multiple.
            final long now = _clock.getTime();
            // With interval 15, next 100 and now 134: 34 % 15 = 4, so the delay is 11 and next
            // becomes 145, which is 100 + 3*15. A wake exactly on a boundary (now 130) gives a
            // delay of 15, not 0.
            // A next time still in the future beyond the threshold, as set by rescheduleIn during
            // the run, is kept as it is.
            long delay = (_next_sample_collection_time - now > _early_wakeup_threshold_cu)
                    ? _next_sample_collection_time - now
                    : _interval_cu - (now - _next_sample_collection_time) % _interval_cu;
            _next_sample_collection_time = now + delay;
            for (;;)
            {
                if (DEBUG_TIMING)
                    Debug.log.out("PeriodicTask(" + Thread.currentThread().getName() + ") waiting for " + delay + " " + _clock.units);
                // timedWait releases the lock while waiting and returns at once for a delay of 0
                // or less.
                _clock.units.timedWait(_lock, delay);
                
                final long now2 = _clock.getTime();
                // Waking up to the threshold early counts as due. With 20 ms, waking 15 ms before
                // the time runs the task then.
                delay = _next_sample_collection_time - now2;
                // If out of our wake-up threshold and we're still active, then we must have been interrupted for an interval change or reschedule,
                // so go back to sleep.
                // Operation loop guards against spurious wake-ups by checking for active status and iterating on the wake-up code.
                if (delay <= _early_wakeup_threshold_cu || ! checkRunning())
                    return;
            }
        }
    }

    
    /**
     * Package-private so code in this package can set the active thread.
     */
    final AtomicReference<Thread> _active_thread = new AtomicReference<Thread>(null);
    
    private final Object _lock;
    public final Clock _clock;
    private long _next_sample_collection_time;
    private long _interval_cu;
    private long _early_wakeup_threshold_cu;
    
    // Static class variables
    public static boolean DEBUG_TIMING = DebugProperties.getDebugState("PeriodicTask.timing");
}
