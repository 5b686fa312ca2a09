package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

class 
TerminationTimerThread 
extends 
  Thread
{
  private volatile boolean _cancel;
  private volatile long _shutdown_time;
  
  public 
  TerminationTimerThread(Duration idle_duration)
  {
    _shutdown_time = System.currentTimeMillis() + idle_duration.toMilliSeconds();
    
    if (_debug_termination_timer)
      Debug.log.out("Load Engine scheduled to terminate in "+idle_duration);
    start();
  } // Constructor() */

  public
  synchronized
  void
  cancel()
  {
    _cancel = true;
    this.interrupt();
  } // cancel() */
  
	@Override
  public 
  void 
  run()
  {
    while (System.currentTimeMillis() < _shutdown_time) // allow for a relatively loose timer
    {
      try
      {
        long sleep_interval =  _shutdown_time - System.currentTimeMillis();
        if (sleep_interval < 1000) // close enough to the deadline
          break;
        Thread.sleep(sleep_interval);// sleep until the mark is greater than or equal to current system time
      } // sleep
      catch (InterruptedException ignored)
      {
        if (_cancel)
        {
          if (_debug_termination_timer)
            Debug.log.out("Idle termination request cancelled.");
          return;
        } // if
      } // try
    } // while (System.currentTimeMillis() < _shutdown_time)
    if (_cancel)
    {
      if (_debug_termination_timer)
        Debug.log.out("Idle termination request cancelled.");
      return;
    } // if
    //shut down the OS using command from system properties
    try
    {
      if (_debug_termination_timer)
        Debug.log.out("TerminationTimerThread.run() - shutting down the OS at "
          +DateFormat.getTimeInstance().format(new Date()));
      Runtime.getRuntime().exec(SystemProperties.getInstance().getIdleEngineTerminationCommand());
    } // try
    catch (IOException e)
    {
      Debug.log.out("TerminationTimerThread.run() - unable to issue shutdown command", e);
    } // catch (IOException)
  } // run() */

  protected static boolean _debug_termination_timer
    = DebugProperties.getDebugState("TerminationTimerThread.status");
} // class TerminationTimerThread */
