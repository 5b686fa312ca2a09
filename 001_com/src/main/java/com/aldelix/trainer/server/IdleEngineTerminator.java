package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;

/**
 *  <p>Handler to terminate an engine based on its activity and a system-wide timeout period.
 *  This class must be constructed to function, and constructing the class also results in the
 *  engine holding a reference to the terminator as a status listener.</p>
 */

class IdleEngineTerminator extends IdleTerminator
  implements PlaybackEngineStatusListener
{
  /**
   *  Construct and configure the termination handler for the supplied engine.
   *
   *  @param engine The engine which shall be monitored for termination.
   */

  public IdleEngineTerminator(RemotePlaybackEngine engine)
  {
    // The listener is registered before the status is read, so a change in between is still
    // delivered. A repeated status is absorbed by the _run_timer check.
    engine.addPlaybackEngineStatusListener(this);
 
    statusChanged(engine.getStatus().ordinal());
  }


  /**
   *  <p>Test for an engine's existence in either idle or stopping status: an engine can
   *  only idle timeout if it is not running or initializing.</p>
   */
  
  public synchronized void statusChanged(int value)
  {
    // value is an EngineStatus ordinal; a value outside values() throws.
    EngineStatus status = EngineStatus.values()[value];

    boolean should_run = false;
    
    switch(status)
    {
      case IDLE:
      case STOPPING:
        should_run = true;
        break;

      case INITIALIZING:
      case RUNNING:
        should_run = false;
        break;
         
      default:
        break;
    }
    
    // Only a switch between timed and untimed statuses resets the timer, so repeated IDLE events
    // do not restart the countdown. Statuses not listed stop the timer.
    if(_run_timer != should_run)
    {
      _run_timer = should_run;

      reset(_run_timer);
    }
  }


  private boolean _run_timer = false;
}
