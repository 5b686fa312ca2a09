/*
 * Runs runTask again and again on one thread, on a schedule measured by a Clock, keeping wakeups
 * aligned to a fixed interval from the last scheduled time. The thread recorded in _active_thread
 * loops in runOperationLoop: pauseForNextUpdate waits on the shared lock until the next scheduled
 * clock time, then tryRunTask runs the task and logs what it throws. Other threads change the
 * interval, threshold or next wakeup under the same lock and notify it, so the waiting thread
 * recomputes its delay. The loop ends once _active_thread no longer names the running thread.
 */
package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PeriodicTask implements Runnable
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public PeriodicTask(final Clock clock)
  {
    this(clock,null);
  }

  public PeriodicTask(final Clock clock, Object lock)
  {
    _clock = clock;
    // A null lock means the task's own monitor is used for waiting and for every setter.
    if (lock == null)
      lock = this;
    _lock = lock;
    // The first scheduled time is the construction time. A thread started 4 s later with the 15 s
    // default waits the remaining 11 s before the first run.
    _next_sample_collection_time = _clock.getTime();
    // These run while _interval_cu and the threshold are still 0. The scheduled time is not in the
    // future, so setInterval makes no adjustment.
    setInterval(15,TimeUnit.SECONDS);
    setEarlyWakeupThreshold(20,TimeUnit.MILLISECONDS);
  }  

  //=========================================================================
  // METHODS
  //=========================================================================

  public void setInterval(final Duration interval)
  {
    setInterval(interval.value,interval.units.time_unit);
  }

  public void setInterval(final long time, final TimeUnit unit)
  {
    if (time <= 0)
      throw new IllegalArgumentException
        ("Invalid interval: "+time+" <= 0");
    // The clock's units are a TimeUnit, so all scheduling values are kept in clock units (the _cu
    // suffix).
    final long newinterval = _clock.units.convert(time,unit);
    synchronized(_lock)
    {
      // When the next wakeup is still ahead by more than the threshold, it is shifted by the
      // change in interval. With a 15 s interval and a wakeup due in 10 s, a new 5 s interval
      // makes it due now, and a new 20 s interval makes it due in 15 s.
      if (_next_sample_collection_time - _clock.getTime() > _early_wakeup_threshold_cu)
        _next_sample_collection_time += newinterval - _interval_cu;
      // otherwise the wakeup is due (or overdue) anyway,
      // so no adjustment is needed
      _interval_cu = newinterval;
      // This wakes pauseForNextUpdate so it re-reads the scheduled time instead of sleeping out
      // its old delay.
      _lock.notifyAll();
    }
  }

  public long getInterval(final TimeUnit unit)
  { synchronized(_lock) { return unit.convert(_interval_cu,_clock.units); } }

  public Duration getInterval()
  { return Duration.millisecondsToDuration(getInterval(TimeUnit.MILLISECONDS)); }

  public void setEarlyWakeupThreshold(final Duration time)
  {
    setEarlyWakeupThreshold(time.value,time.units.time_unit);
  }

  public void setEarlyWakeupThreshold(final long time, final TimeUnit unit)
  {
    if (time < 0)
      throw new IllegalArgumentException
        ("Invalid wakup threshold: "+time+" < 0");
    synchronized(_lock)
    { _early_wakeup_threshold_cu = _clock.units.convert(time,unit); }
  }

  public void rescheduleIn(final long time, final TimeUnit unit,
                           final boolean optional)
  {
    // The target time is read from the clock before the lock is taken.
    final long requested_update_at
      = _clock.getTime()+_clock.units.convert(time,unit);
    synchronized(_lock)
    {
      // An optional request can only bring the wakeup earlier. The difference is compared with
      // zero so the test still holds if the clock values wrap. If the wakeup is due in 5 s, an
      // optional request for 8 s is ignored, while a non-optional one moves it to 8 s.
      if (optional &&
          ((requested_update_at - _next_sample_collection_time) >= 0) )
        return; // already scheduled... no need to move forward
      _next_sample_collection_time = requested_update_at;
      _lock.notifyAll();
    }
  }

  public void rescheduleIn(final Duration time, final boolean optional)
  {
    rescheduleIn(time.value,time.units.time_unit,optional);
  }

  public long getScheduledWakeupClockTime()
  {
    synchronized(_lock)
    { return _next_sample_collection_time; }
  }
  
  protected abstract void runTask() throws Exception;

  protected final void tryRunTask()
  {
    if (DEBUG_TIMING)
      Debug.log.out("PeriodicTask("
                    +Thread.currentThread().getName()+") running task");
    // Exceptions and VirtualMachineErrors go to handleException so the loop keeps running. Any
    // other Error leaves run and ends the thread.
    try { runTask(); }
    catch (Exception ex) { handleException(ex); }
    catch (VirtualMachineError vme) { handleException(vme); }
  }

  protected void runOperationLoop()
  {
    while (checkRunning())
    {
      // An interrupt during the pause is logged, and the task runs at once. A stop noticed during
      // the pause also lets tryRunTask run once more before the loop condition ends the loop.
      try { pauseForNextUpdate(); }
      catch (InterruptedException ex) { handleException(ex); }

      tryRunTask();
    }
  }

  //=========================================================================
  // Runnable METHODS
  //=========================================================================

  public void run()
  {
    // The lock is held for the whole loop and released only inside the timed waits. Setters and
    // rescheduleIn from other threads therefore block while runTask executes.
    synchronized (getLock())
    {
      runOperationLoop();
    }
  }

  //=========================================================================
  // CONTROL METHODS
  //=========================================================================

  public final Object getLock()
  {
    return _lock;
  }

  public final Clock getClock()
  {
    return _clock;
  }

  protected void handleException(final Throwable t)
  {
    Debug.log.out("PeriodicEvent - exception during event loop",
		  t);
  }

  protected boolean checkRunning()
  {
    // The check compares with the calling thread, so it only means something on the loop thread.
    return (_active_thread.get() == Thread.currentThread());
  }

  protected boolean terminate()
  {
    // The task thread can use this to stop itself. The compareAndSet fails if the runner has
    // already cleared the field or registered another thread.
    return _active_thread.compareAndSet(Thread.currentThread(),null);
  }

  protected void pauseForNextUpdate()
    throws InterruptedException
  {
    final Object lock = _lock;
    synchronized (lock)
    {
      long now = _clock.getTime();

      // round up next scheduled event time to the most recent regular interval
      // from the last scheduled event time
      long delay_cu = (_next_sample_collection_time - now > _early_wakeup_threshold_cu)
        ? _next_sample_collection_time - now
        : _interval_cu - ((now - _next_sample_collection_time) % _interval_cu);
      // If the scheduled time is more than the threshold ahead, that time is kept. Otherwise the
      // next multiple of the interval after the old time is used. With a 15000 ms interval and the
      // old time at 100000: now 107000 waits 8000 until 115000; now 131000 waits 14000 until
      // 145000; now 99990 (within the threshold) gives -10 % 15000 = -10 and waits 15010 until
      // 115000.
      _next_sample_collection_time = now + delay_cu;
      
      // we might be woken up early for several reasons,
      // including a property change by the external controlling thread
      // (and also spurious wakeups)
      // so keep waiting until we're within our wakeup threshold for the
      // scheduled wakeup clock time
      do
      {
        if (DEBUG_TIMING)
          Debug.log.out ("PeriodicTask("
                         +Thread.currentThread().getName()
                         +") waiting for "+delay_cu+' '+_clock.units);
        // TimeUnit.timedWait returns at once for a delay of zero or less. The remaining delay is
        // recomputed after each wake.
        _clock.units.timedWait(lock,delay_cu);
        now = _clock.getTime();
        // The loop also stops as soon as the thread is no longer active, so stop takes effect
        // without waiting out the delay.
        delay_cu = _next_sample_collection_time - now;
      }
      while (delay_cu > _early_wakeup_threshold_cu && checkRunning());
    }
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  final AtomicReference<Thread> _active_thread = new AtomicReference<Thread>(null);
  private final Object _lock;
  public final Clock _clock;
  // next wakeups are kept aligned to regular intervals, so that delays
  // (GC, etc.) pushing into the 'next' time slot are corrected
  private long _next_sample_collection_time;
  private long _interval_cu;
  private long _early_wakeup_threshold_cu;
  /**
   * The flag is read when the class loads but is not final, so it can be switched while running.
   */
  public static boolean DEBUG_TIMING = DebugProperties.getDebugState("PeriodicTask.timing");
}
