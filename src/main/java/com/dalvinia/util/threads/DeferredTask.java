/*
 * A Runnable that, when run, hands a fixed command to an executor instead of running it itself.
 * Which thread runs the command depends on that executor.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.Executor;

public class DeferredTask
  implements Runnable
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public DeferredTask(final Executor exec, final Runnable r)
  {
    if (exec == null)
      throw new NullPointerException("executor");
    _executor = exec;
    if (r == null)
      throw new NullPointerException("command");
    _command = r;
  }
  
  //=========================================================================
  // Runnable METHODS
  //=========================================================================

  public void run()
  {
    // Each run submits the command again, so running this task three times submits it three times.
    // Anything execute throws, such as a rejection, reaches the caller of run.
    _executor.execute(_command);
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  private final Executor _executor;
  private final Runnable _command;
}
