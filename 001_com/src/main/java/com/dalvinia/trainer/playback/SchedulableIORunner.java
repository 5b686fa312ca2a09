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
    return _wakeup_target != null || super.haveWorkToDo();
  }
  
  protected void waitForIOImpl() throws IOException
  {
    if(_wakeup_target == null)
    {
      super.waitForIOImpl();
    }
    else 
    {
      long current_time = System.currentTimeMillis();
      if(current_time >= _wakeup_time)
      {
        executeWakeup();
        super.waitForIOImpl();
        return;
      }
      
      _selector.select(_wakeup_time - current_time);
      current_time = System.currentTimeMillis();
      
      if(current_time >= _wakeup_time)
      {
        executeWakeup();
      }
    }
  }
  
  private void executeWakeup()
  {
    if(_wakeup_target == null) return;
    
    ScheduledWakeupTarget target = _wakeup_target;
    _wakeup_target = null; // clear prior to invoking wakeup() on target
    _wakeup_time = 0;
    
    target.wakeup();
  }
  
  public void scheduleWakeup(long time,ScheduledWakeupTarget target)
  {
    _wakeup_time = time;
    _wakeup_target = target;
    wakeup();
  }
  
  public void cancelWakeup()
  {
    _wakeup_time = 0;
    _wakeup_target = null;
    wakeup();
  }
  
  private long _wakeup_time = 0;
  private ScheduledWakeupTarget _wakeup_target = null;
}
