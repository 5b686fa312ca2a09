/*
 * Runs the inherited channel I/O loop but can also hold one timed callback: scheduleWakeup stores
 * a wall-clock time in milliseconds and a target, and waitForIOImpl limits how long the selector
 * blocks so the target's wakeup() runs once that time passes. All access to the time and target
 * goes through _wakeup_lock, and a new schedule replaces the old one.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelRunner;

import java.io.IOException;

public class SchedulableIORunner extends IOChannelRunner
{
  public SchedulableIORunner(ThreadGroup group)
  {
    super(group);
  }
  
  public boolean haveWorkToDo()
  {
    // A pending wakeup counts as work, so the runner keeps looping even with no channel activity.
    return _wakeup_target != null || super.haveWorkToDo();
  }
  
  protected void waitForIOImpl() throws IOException
  {
    ScheduledWakeupTarget wakeup_target;
    long wakeup_time;
    // Reads the time and target together under the lock so they cannot come from two different
    // schedules.
    synchronized(_wakeup_lock)
    {
      wakeup_target = _wakeup_target;
      wakeup_time = _wakeup_time;
    }
    if(wakeup_target == null)
    {
      super.waitForIOImpl();
    }
    else 
    {
      long current_time = System.currentTimeMillis();
      // A wakeup that is already due fires first, and the runner then waits normally.
      if(current_time >= wakeup_time)
      {
        executeWakeup();
        super.waitForIOImpl();
        return;
      }
      
      // The timeout is at least 1 ms here because current_time < wakeup_time, so select never gets
      // 0. For example, with a wakeup due 250 ms from now the selector blocks for at most 250 ms.
      _selector.select(wakeup_time - current_time);
      current_time = System.currentTimeMillis();
      
      if(current_time >= wakeup_time)
      {
        executeWakeup();
      }
    }
  }
  
  private void executeWakeup()
  {
    ScheduledWakeupTarget target;
    synchronized(_wakeup_lock)
    {
      // Checks again under the lock because the schedule may have been cancelled or replaced since
      // waitForIOImpl read it.
      if(_wakeup_target == null || System.currentTimeMillis() < _wakeup_time) return;
      
      target = _wakeup_target;
      // The slot is cleared before the call, so a target that schedules a new wakeup from inside
      // wakeup() keeps that new schedule.
      _wakeup_target = null; // clear prior to invoking wakeup() on target
      _wakeup_time = 0;
    }
    
    // Runs outside the lock, so the target may call scheduleWakeup or cancelWakeup without
    // blocking on this runner's lock.
    target.wakeup();
  }
  
  public void scheduleWakeup(long time,ScheduledWakeupTarget target)
  {
    synchronized(_wakeup_lock)
    {
      // time is compared with System.currentTimeMillis(), so it is an absolute wall-clock time,
      // not a delay.
      _wakeup_time = time;
      _wakeup_target = target;
    }
    wakeup();
  }
  
  public void cancelWakeup()
  {
    synchronized(_wakeup_lock)
    {
      _wakeup_time = 0;
      _wakeup_target = null;
    }
    wakeup();
  }
  
  private final Object _wakeup_lock = new Object();
  private long _wakeup_time = 0;
  /**
   * Volatile so haveWorkToDo can test it without taking the lock.
   */
  private volatile ScheduledWakeupTarget _wakeup_target = null;
}
