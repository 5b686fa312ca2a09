package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;

/**
 *  <p>Base for handlers which terminate after a system-wide idle timeout period, managing a
 *  single termination timer thread.</p>
 */

public abstract class IdleTerminator
{
  /**
   *  Starts a fresh termination timer if idle termination is enabled and a timer is
   *  requested; otherwise cancels any running timer.
   */
  
  protected synchronized void reset(boolean run_timer_thread)
  {
    // A requested timer restarts from the full duration after the old one is cancelled. When
    // termination is disabled or no timer is wanted, any running timer is cancelled, so at most
    // one timer exists.
    if(SystemProperties.getInstance().isIdleEngineTerminationEnabled() && run_timer_thread)
    {
      if(_thread != null)
      {
        _thread.cancel();
        _thread = null;
      }

      _thread = new TerminationTimerThread(SystemProperties.getInstance().getIdleEngineTerminationDuration());
    }
    else if(_thread != null)
    {
      _thread.cancel();

      _thread = null;
    }
  }


  private TerminationTimerThread _thread;
}
