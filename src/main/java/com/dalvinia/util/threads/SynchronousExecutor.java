package com.dalvinia.util.threads;

import com.aldelix.util.Debug;

import java.util.concurrent.Executor;

/**
 * Runs each command on the caller's thread before execute returns. Failures are logged rather than
 * thrown, except ThreadDeath.
 */
public class SynchronousExecutor
  implements Executor
{
  //=========================================================================
  // Executor METHODS
  //=========================================================================

  public void execute(final Runnable command)
  {
    try { command.run(); }
    // ThreadDeath must keep propagating
    catch (ThreadDeath death) { throw death; }
    // any other error or exception thrown by the command
    // is logged, since it might otherwise be lost...
    catch (Throwable t)
    {
      Debug.log.out("SynchronousExecutor.execute: uncaught exception from target "+command,t);
    }
  }

  //=========================================================================
  // STATIC VALUES
  //=========================================================================
  
  public static final SynchronousExecutor INSTANCE = new SynchronousExecutor();
}
