/*
 * Waits on a monitor against a deadline fixed at construction, so repeated waits, such as in a
 * loop that rechecks a condition, share one total budget. doWait throws TimeoutException once the
 * deadline has passed and otherwise waits for the remaining nanoseconds. The caller must hold the
 * object's monitor.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimedWaitMonitor
{  
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public TimedWaitMonitor(final Object locked, final long time, final TimeUnit unit)
  {
    _object = locked;
    // nanoTime is only compared by subtraction, which stays correct if the value wraps.
    _stop_time = System.nanoTime() + unit.toNanos(time);
  }

  //=========================================================================
  // METHODS
  //=========================================================================

  public void doWait()
    throws InterruptedException,
    TimeoutException
  {
    // The remaining time is recomputed on each call. With a 100 ms budget and 60 ms already gone,
    // this call waits at most 40 ms.
    final long delay = _stop_time - System.nanoTime();
    if (delay <= 0)
      throw new TimeoutException();
    TimeUnit.NANOSECONDS.timedWait(_object,delay);
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  private final long _stop_time;
  private final Object _object;
}
