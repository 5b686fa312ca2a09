/*
 * Stops a test on an engine that has been dropped, using a daemon thread that retries until it
 * succeeds. Each attempt waits a set delay, reconnects through the engine configuration and asks
 * the engine to stop the named test. Any failure is retried without limit, and logging is
 * controlled by a debug switch.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.vm.OOMMonitor;

/**
 * Upon attempting to stop test on an Engine that has been disabled,
 * repeatedly attempt to reconnect to the Engine and issue a stopTest
 * until it succeeds.
 */
class RunawayEngineStopper
      implements Runnable
{

  private RunawayEngineStopper( final EngineConfiguration ec, final String test_name  )
  {
    _test_name = test_name;
    _config = ec;
  }

  public static void scheduleStop( final EngineConfiguration config,
                                   final String test_name,
                                   final EnginePlaybackManager manager )
  {
    // The thread goes into the manager's dead-engine group and is a daemon, so retries never keep
    // the process alive.
    Thread thread = new Thread( manager._dead_engines,
                                new RunawayEngineStopper( config, test_name ),
                                "Runaway Engine Test stopper for "
                                + config.getEngineName() );
    thread.setDaemon( true );
    try
    {
      thread.start();
    }
    catch(OutOfMemoryError e)
    {
      OOMMonitor.notifyOOM(e);
      throw e;
    }
  }

  final String _test_name;

  public void run()
  {
    boolean success = false;
    do
    {
      try
      {
        // Sleeps before every attempt, including the first, so the engine gets the delay before
        // each reconnect.
        Thread.sleep( POST_MORTEM_STOP_RETRY );
        boolean result = _config.connectToEngine().stopTest( _test_name );
        if( _debug_engine_post_mortem_stop )
        {
          if( result )
          {
            Debug.log.out( "RemoteEngineConfiguration$DeadEngineStopper - stopped test " + _test_name + " on engine " + _config.getEngineName() );
          }
          else
          {
            Debug.log.out( "RemoteEngineConfiguration$DeadEngineStopper - reconnected to engine " + _config.getEngineName() + ", but test " + _test_name + " is no longer running" );
          }
        }
        // Counts as success even when stopTest returns false, because that means the test is no
        // longer running on the engine.
        success = true;
      }
      catch( final Throwable t )
      {
        // Any Throwable, interrupts included, causes another retry, so the loop ends only after a
        // call succeeds.
        if( _debug_engine_post_mortem_stop )
        {
          Debug.log.out( "RemoteEngineConfiguration$DeadEngineStopper", t );
        }
      }
    }
    while( !success );
  }

  private final EngineConfiguration _config;
  public static boolean _debug_engine_post_mortem_stop = DebugProperties.getDebugState( "RunawayEngineStopper.progress" );
  static final long POST_MORTEM_STOP_RETRY = SystemProperties.getInstance().getEnginePostMortemStopRetryDelay().toMilliSeconds();
}
