package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;

/**
 * Terminates a corresponding engine if it is no longer used. 
 * The object receives status notifications from the engine; while the engine 
 * is idle or stopping the idle timer runs, while it is running or initializing 
 * the timer is stopped.
 * 
 * @see RemotePlaybackEngine
 */
class IdleEngineTerminator extends IdleTerminator implements PlaybackEngineStatusListener
{

  public IdleEngineTerminator(RemotePlaybackEngine engine)
  {
    engine.addPlaybackEngineStatusListener(this);
    // Applies the current status immediately, so the timer state matches the engine before any
    // notification arrives.
    statusChanged(engine.getStatus().ordinal());
  }

  public synchronized void statusChanged(int value)
  {
    // value must be an EngineStatus ordinal; an out-of-range value throws
    // ArrayIndexOutOfBoundsException.
    EngineStatus status = EngineStatus.values()[value];
    
    boolean should_run = false;
    
    switch(status)
    {
      case IDLE:
      case STOPPING:
        should_run = true;
        break;
        
      case RUNNING:
      case INITIALIZING:
        should_run = false;
        break;
        
      // Any other status leaves should_run false, so the timer is stopped.
      default:
        break;
    }
    
    // reset is called only when the run state changes; repeated notifications of the same state do
    // not call it.
    if (_run_timer != should_run)
    {
      _run_timer = should_run;
      reset(_run_timer);
    }
    
  }
  
  private boolean _run_timer = false;
}
