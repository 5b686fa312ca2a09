/*
 * Runs one test's commands across every engine that the playback manager currently lists, using a
 * thread pool shared by all instances. doToEachEngine is the core: each engine action runs on the
 * pool, and the results are gathered on the caller's thread and passed to a reduce step, which
 * usually kills the engines that failed. start() launches one data collector per engine, and
 * stop() stops the engines, waits for the collector threads, then switches the engines to an idle
 * configuration. The public commands check that this instance is still the playback manager's
 * active test manager.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.GroupParkPoint;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Finishable hook, so finish(time, unit) stops the test through stop() with the timeout converted
 * to milliseconds.
 */
public final class EngineTestManager implements Finishable
{


  EngineTestManager(final EnginePlaybackManager playback_manager,
                    final String test_name)
  {
    _playback_manager = playback_manager;
    _test_name = test_name;
    // Collector threads go into a separate group under the playback manager's threads, so stop()
    // can wait on exactly this test's collectors.
    _thread_controller = new ThreadGroupController(
                            _playback_manager._threads,
                            "Engine Test data collectors" );
    // Puts the shared pool back in its idle shape, because an earlier test may have left it at a
    // calibrated size.
    resetThreadPool();
  }



  /**
   * If the manager for the current test has changed, throw IllegalStateException.
   * 
   * @throws IllegalStateException
   */
  private void validateActiveManager()
  {
    // This is an identity check: a manager for an earlier test fails here after the playback
    // manager has moved on to another test.
    if (_playback_manager.getTestManager() != this)
    {
      throw new IllegalStateException(
              "Playback manager configured for different test" );
    }
  }



  public EnginePlaybackManager getPlaybackManager()
  {
    return _playback_manager;
  }


  /**
   * Check how much time is needed to do a ping
   * and size the engine command thread pool accordingly.
   */
  public void callibrateThreadPool()
  {
    // Slot 0 sums the capped ping times and slot 1 counts the engines that answered; the array is
    // the lock because every ping runs on its own pool thread.
    final long[] total_ping = new long[2];

    PerEngineAction pre_start_action = new PerEngineAction(){
      public void call(EngineCallResult result)
      {

        EngineMonitor monitor = result._engine_monitor;
        long ping = monitor.ping();
        synchronized (total_ping)
        {
          // Each ping counts for at most 1,000,000,000, so after the division below each engine
          // adds at most 1 to the pool size.
          total_ping[0] += Math.min( 1000000000, ping );
          total_ping[1]++;
        }
      }
    };

    doToEachEngine( pre_start_action, null );
    // Worked example: pings of 0.4e9, 0.8e9 and 2e9 are capped to a total of 2.2e9, and integer
    // division gives 2. With MIN 4 and MAX 20, the size is min(min(3, 20), max(4, 2)) = 3, so the
    // engine count can push the size below the minimum.
    total_ping[0] = total_ping[0] / 1000000000;
    total_ping[0] = Math.min( Math.min( total_ping[1], MAX_PARALLELISM ),
                              Math.max( MIN_PARALLELISM, total_ping[0] ) );
    
    Debug.log.out( "Configuring engine command thread pool with size: " + total_ping[0] );
    
    int targetSize = (int) total_ping[0];
    adjustThreadPoolSize(targetSize);
    // While the calibrated core threads are in use they must not time out; resetThreadPool turns
    // timeout back on when the test deactivates.
    EXECUTOR_SERVICE.allowCoreThreadTimeOut(false);
    
    try
    {
      // Starting every thread up front can hit the thread limit, so an OutOfMemoryError is
      // reported to the monitor and then rethrown.
      EXECUTOR_SERVICE.prestartAllCoreThreads();
    }
    catch(OutOfMemoryError e)
    {
      OOMMonitor.notifyOOM(e);
      throw e;
    }
  }



  public void start()
  {
    validateActiveManager();
    
    final SimpleThreadFactory factory = new SimpleThreadFactory();
    factory.setDaemon( Boolean.FALSE );
    factory.setThreadGroup( _thread_controller._threads );
    factory.setPriority( 4 );
    
    // Frees anything parked on the shared park point, such as monitors waiting in
    // prepareMonitorForTestChange, before the collectors start.
    _sample_park.releaseAll();
    
    final Collection<TestDataCollector> collectors;
    
    // The collectors are built and started under the manager lock so that they match one
    // consistent engine list, but their startup is awaited outside the lock.
    synchronized(_playback_manager)
    {
      List<EngineMonitor> engines = _playback_manager.getEngineList();
      collectors = new ArrayList<>(engines.size());
      for( EngineMonitor monitor : engines )
      {
        TestDataCollector collector = new TestDataCollector(monitor, this, factory);
        collectors.add(collector);
        collector.start();
      }
    }

    for (TestDataCollector collector : collectors)
    {
      try
      {
        // Blocks until this collector has finished starting up, so start() returns only after
        // every collector is running or has failed.
        collector._startup_task.get();
      }
      catch (InterruptedException ie)
      {
        Debug.log.out( EngineTestManager.class.getSimpleName()
                               + ".start() "
                               + "received interrupt during startup",
                       ie );
        Thread.currentThread().interrupt();
        // After an interrupt, the remaining collectors are not awaited and the interrupt flag is
        // set again for the caller.
        break;
      }
      catch (ExecutionException ex)
      {
        // A collector that failed to start gets its engine killed. The task's own exception is
        // unwrapped when it is an Exception, and otherwise the ExecutionException is reported.
        _playback_manager.kill( collector._monitor,
                                ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex,
                                "start_failure",
                                _test_name,
                                System.currentTimeMillis() );
      }
    }
  }
  
  

  /**
   * Disconnect from engine and release monitor.
   *
   * NOTE: Can get away with sending remote call
   * synchronously because there is no remote
   * call in the critical synchronized block.
   */
  private void deactivate()
  {
    PerEngineAction deactivate_action = new PerEngineAction(){
      public void call(EngineCallResult result)
      {
        try
        {
          EngineMonitor monitor = result._engine_monitor;
          iPlaybackEngine engine = monitor.getEngine();

          // Builds an idle configuration from the live test and the monitor's engine definitions.
          // The serializer's temporary files are removed in the finally block even when the remote
          // call fails.
          PreparedObjectSerializer<EngineConfigurationData> config = 
            new TestConfigurationTransferrer(
                  EngineConfigurationData.createIdleTestConfigurationData( 
                    LiveMetricService.getActiveInstance().getTest(),
                    monitor.getActiveEngineDefinitions() ) );

          try
          {
            engine.setTestConfiguration( config );
          }
          finally
          {
            config.cleanupTemporaryFiles();
          }
          // The live engine reference is dropped only after the idle configuration has been sent
          // successfully.
          monitor.resetLiveEngineReference();
        }
        catch (Exception e)
        {
          result._exception = e;
        }
      }
    };

    // Switches to configurable data first, then sends the idle configuration to each engine and
    // kills any engine that fails with "stop_failure". After that the pool is shrunk and this
    // manager is released.
    _playback_manager.switchToConfigurableData();
    doToEachEngine( deactivate_action,
                    new KillEngineOnAnyException( "stop_failure" )
                  );
    resetThreadPool();
    _playback_manager.deactivateTestManager( this );
  }
  
  private void resetThreadPool()
  {
    adjustThreadPoolSize( Math.max(1, MIN_PARALLELISM ) );
    EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
  }



  /* (non-Javadoc)
   * @see com.dalvinia.util.threads.Finishable#finish(long, java.util.concurrent.TimeUnit)
   */
  public boolean finish(long time, TimeUnit unit) throws InterruptedException
  {
    return stop(unit.toMillis(time));
  }

  /**
   * Send stop signals to all the engines then
   * wait for them to all unseal or time out,
   * whichever happens first.
   * 
   * @param timeout_ms - millisecond timeout
   * @return true if the stop (and subsequent collection activity)
   *              completed normally within timeout,
   *         false otherwise
   * @throws InterruptedException
   */
  public boolean stop(final long timeout_ms) throws InterruptedException
  {      
    // The start time is taken before any work, so the time spent sending stop commands is taken
    // out of the collectors' wait.
    long sendstop = System.currentTimeMillis();
    validateActiveManager();
    
    _sample_park.releaseAll();

    PerEngineAction stop_action = new PerEngineAction(){
      public void call(EngineCallResult result)
      {
        try
        {
          result._engine_monitor.getEngine().stop();
        }
        catch (Exception e)
        {
          result._exception = e;
        }
      }
    };

    // Checked again under the lock, because the active manager may change between the first check
    // and getting the lock.
    synchronized(_playback_manager)
    {
      validateActiveManager();
      // cut off all load activity immediately
      doToEachEngine( stop_action,
                      new KillEngineOnAnyException("stop_failure"));
    }
    boolean result;
    
    try
    {
      // The collectors get only the remaining time, never less than 10 ms: with a 5000 ms timeout
      // and 1200 ms spent stopping, they get 3800 ms, and with 6000 ms spent they get 10 ms.
      result = _thread_controller.stop( Math.max( 10,
                                                  timeout_ms
                                                  - ( System.currentTimeMillis() - sendstop) )
                                      );
    }
    finally
    {
      try
      {
        // Deactivation runs even when the wait throws. If it fails, the manager is still released
        // so the next test is not blocked.
        deactivate();
      }
      catch (Exception e)
      {
        Debug.log.out( EngineTestManager.class.getSimpleName()
                               + ".stop() "
                               + "- deactivate() failed, forcing unseal",
                       e);
        _playback_manager.deactivateTestManager( this );
      }
      EXECUTOR_SERVICE.setCorePoolSize( 1 );
      EXECUTOR_SERVICE.setMaximumPoolSize( 1 );
    }

    return result;
  }



  /**
   * Attempt to validate all engines asynchronously.
   * Any that fail will be disabled.
   *
   * @throws Exception
   */
  public void prepareEngines() throws Exception
  {
    // The queue is filled by the reduce step on this thread, and the configurations are disabled
    // only after every validation task has finished.
    final Queue<EngineConfiguration> invalid = 
      new LinkedList<EngineConfiguration>();
    // A value of zero or less means no override, so engines keep the capacity they have.
    final int engine_capacity_override = SystemProperties.getInstance().getRemoteEngineCapacityOverride();

    PerEngineAction validate_action = new PerEngineAction(){
      public void call(EngineCallResult result)
      {
        try
        {
          result._engine_monitor.validateForPlayback();
          // send the capacity override to the engine if one is configured
          if( engine_capacity_override > 0 )
          {
            result._engine_monitor.getEngine().setMaximumCapacity( engine_capacity_override );
          }
        }
        catch (Exception e)
        {
          result._exception = e;
        }
      }
    };

    ReduceAction collect_invalid_engines = new ReduceAction()
    {
      public void call(Collection<EngineCallResult> results)
      {
        for( EngineCallResult result : results )
        {
          if( result._exception == null )
          {
            continue;
          }

          EngineConfiguration config = result._engine_monitor.getConfiguration();

          Debug.log.out( "Error enabling engine "
                                 + config.getEngineName(),
                         result._exception );

          invalid.offer( config );
        }
      }
    };

    synchronized (_playback_manager)
    {
      doToEachEngine( validate_action, collect_invalid_engines );

      EngineConfiguration config;

      // Disabling happens under the manager lock, so other code holding the lock never sees a
      // half-pruned engine list.
      while ((config = invalid.poll()) != null)
      {
        config.disable();
      }
      
      // If every engine failed validation there may be no monitors left, so the local engine
      // configuration is added and enabled in their place.
      if( ! _playback_manager.hasMonitors() )
      {
        // make sure there is at least 1 monitor
        // might be none if all remote engines fail
        // validation, so switch on local engine
        config = LocalEngineConfiguration.INSTANCE;
        _playback_manager._config_manager.addConfiguration( config );
        config.setAutoEnable( true );
        config.enable();
      }
    }
  }



  public void addUsersToEngines(final UserDistributionMap new_user_map,
                                final long over_milliseconds)
  {
    validateActiveManager();

    PerEngineAction add_users_action = new PerEngineAction(){
      public void call(EngineCallResult result)
      {
        try
        {
          iPlaybackEngine engine = result._engine_monitor.getEngine();
          // The array is indexed by TestcaseIndex.i, so the indices are assumed to be 0 through
          // size-1. Each slot holds this engine's user count for that testcase, looked up by the
          // engine's list position.
          int[] num_users = new int[new_user_map.getTestcaseIndices().size()];
          for( TestcaseIndex testcase : new_user_map.getTestcaseIndices() )
          {
            num_users[testcase.i] = new_user_map.getUsers( new EngineIndex( result._engine_id ), testcase );
          }
          engine.addUsers( num_users, over_milliseconds );
        }
        catch (Exception e)
        {
          result._exception = e;
        }
      }
    };

    ReduceAction handle_exceptions = new ReduceAction()
    {
      public void call(Collection<EngineCallResult> results)
      {
        for( EngineCallResult result : results )
        {
          // connection failures are recorded but the engine is kept
          if( result._exception instanceof ConnectException )
          {
            result._engine_monitor.reportError( result._exception );
            EngineError.storeErrorInTest( "add_users_failure",
                                          result._engine_monitor.getConfiguration().getEngineName(),
                                          result._exception,
                                          null,
                                          result._request_time,
                                          SaveSchedulingPriority.DEEP_SAVE );
            continue;
          }
          if( result._exception != null )
          {
            _playback_manager.kill( result._engine_monitor,
                                    result._exception,
                                    "add_users_failure",
                                    _test_name,
                                    result._request_time );
          }
        }
      }
    };

    doToEachEngine( add_users_action, handle_exceptions );
  }


  public static class EngineCallResult
  {
    EngineCallResult(EngineMonitor monitor,
                     int id)
    {
      _engine_monitor = monitor;
      _engine_id = id;
    }

    /**
     * Stays -1 until the task is submitted and is set again when the task starts running, so it
     * reflects when the engine was actually called.
     */
    public long _request_time = -1;
    /**
     * The engine's position in the engine list when the command was sent, used as its EngineIndex
     * in the user distribution.
     */
    public final int _engine_id;
    public final EngineMonitor _engine_monitor;
    /**
     * A null value means the action succeeded; actions store their failure here instead of
     * throwing.
     */
    public Exception _exception = null;
  }



  public interface PerEngineAction
  {
    public void call(EngineCallResult result) throws RemoteException, NotBoundException;
  }

  public interface ReduceAction
  {
    public void call(Collection<EngineCallResult> results);
  }

  /**
   * Inner class, so it reads the enclosing manager's playback manager and test name. Each result
   * that has an exception is killed under the failure name given.
   */
  public class KillEngineOnAnyException
         implements ReduceAction
  {

    private final String _failure_name;

    public KillEngineOnAnyException(String failure_name)
    {
      _failure_name = failure_name;
    }

    public void call(Collection<EngineCallResult> results)
    {
      for( EngineCallResult result : results )
      {
        if( result._exception != null )
        {
          _playback_manager.kill( result._engine_monitor,
                                  result._exception,
                                  _failure_name,
                                  _test_name,
                                  result._request_time );
        }
      }
    }
  }



  /**
   * Execute each action on each active Engine (synchronously).
   *
   * If both actions are non-null, the per_engine_action is executed 
   * first for each engine (asynchronously), then the reduce_action is 
   * executed (synchronously after all per_engine_actions finish).
   *
   * Any per_engine_actions that throw exceptions should capture them 
   * for the reduce_action to handle or rethrow them.
   *
   * @param per_engine_action this will be called asynchronously
   *                          on each Engine
   * @param reduce_action may be null
   */
  public void doToEachEngine(final PerEngineAction per_engine_action,
                             final ReduceAction reduce_action
                            )
  {
    List<Future<EngineCallResult>> tasks;

    synchronized(_playback_manager)
    {
      List<EngineMonitor> engines = _playback_manager.getEngineList();
      tasks = new ArrayList<Future<EngineCallResult>>(engines.size());

      // The list position from previousIndex() after next() becomes the engine id stored in each
      // result.
      ListIterator<EngineMonitor> li = engines.listIterator();
      while (li.hasNext())
      {
        EngineMonitor monitor = li.next();
        final EngineCallResult result =
          new EngineCallResult( monitor, li.previousIndex() );
        result._request_time = System.currentTimeMillis();

        // All tasks go to the one static pool, so commands from every manager share its threads.
        // Its queue is unbounded, so only the core size limits how many engines are called at
        // once.
        tasks.add( EXECUTOR_SERVICE.submit(new Callable<EngineCallResult>(){

          public EngineCallResult call() throws Exception
          {
            try
            {
              result._request_time = System.currentTimeMillis();
              per_engine_action.call(result);
            }
            catch (Exception e)
            {
              // Any exception the action lets escape is stored in the result, so the future
              // normally completes with a result rather than an exception.
              result._exception = e;
            }
            return result;
          }
        }) );
      }
    }

    Collection<EngineCallResult> results = new ArrayList<EngineCallResult>( tasks.size() );
    boolean interrupted = false;

    for( Future<EngineCallResult> task : tasks )
    {
      while (true)
      {
        try
        {
          results.add( task.get() );
          break;
        }
        catch (InterruptedException ie)
        {
          Debug.log.out( EngineTestManager.class.getSimpleName()
                                 + ".doToEachEngine() - "
                                 + "interrupted while waiting for tasks to complete:",
                         ie );
          // After an interrupt the waiting continues so the reduce sees every result, and the
          // interrupt status is restored afterwards.
          interrupted = true;
        }
        catch (Exception ex)
        {
          Debug.log.out( EngineTestManager.class.getSimpleName()
                                 + ".doToEachEngine() - "
                                 + "engine task failed:",
                         ex );
          // A task ending with an Error surfaces here as an ExecutionException. Its result is left
          // out of the list, so the reduce step never sees that engine.
          break;
        }
      }
    }

    try
    {
      if( reduce_action != null )
      {
        // The reduce step runs on the caller's thread after every task has finished; the interrupt
        // flag is restored even if the reduce throws.
        reduce_action.call( results );
      }
    }
    finally
    {
      if( interrupted )
      {
        Thread.currentThread().interrupt();
      }
    }
  }
  /**
   * Execute each action on each active Engine (synchronously).
   * If throttle > 0, adjust thread pool to this size to run command
   * 
   * Note: NOT thread safe
   * @param per_engine_action
   * @param reduce_action
   * @param throttle - if throttle > 0, adjust thread pool to this size for duration of command,
   *                   then return to original setting
   */
  public void doToEachEngine( final PerEngineAction per_engine_action,
                              final ReduceAction reduce_action,
                              final int throttle
                            )
  {
    // Only enlarges the pool: a throttle at or below the current core size runs the command at the
    // current size. The saved size is restored in the finally block even if the command throws.
    int save_size = EXECUTOR_SERVICE.getCorePoolSize();
    if( throttle > 0 && throttle > save_size )
    {
      try
      {
        adjustThreadPoolSize( throttle );
        doToEachEngine( per_engine_action, reduce_action );
      }
      finally
      {
        adjustThreadPoolSize( save_size );
      }
    }
    else
    {
      doToEachEngine( per_engine_action, reduce_action );
    }
  }

  public void applyUserContextPlayMode(final PlayMode playmode)
  {
    PerEngineAction apply_user_context_play_mode_action = new PerEngineAction(){

      public void call(EngineCallResult result)
      {
        try
        {
          iPlaybackEngine engine = result._engine_monitor.getEngine();
          try
          {
            engine.applyUserContextPlayMode( playmode );
          }
          catch(RemoteException re)
          {
            int oldmode;

            try
            {
              // If the engine rejects the new mode remotely, it is retried with the mode's older
              // integer form. With no older form, the original RemoteException is rethrown and the
              // engine is killed with "play_mode_failure".
              oldmode = playmode.getOldPlayMode();
            }
            catch(UnsupportedOperationException uoe)
            {
              Debug.log.out("Unable to downgrade playmode for engine: "
                            + playmode,
                            uoe );
              throw re;
            }
            engine.applyUserContextPlayMode( oldmode );
          }
        }
        catch(Exception e)
        {
          result._exception = e;
        }
      }
    };
    validateActiveManager();
    synchronized(_playback_manager)
    {
      validateActiveManager();

      doToEachEngine( apply_user_context_play_mode_action,
                      new KillEngineOnAnyException("play_mode_failure"));
    }
  }

  public void setLiveDataConfiguration( final Collection<Integer> set_ids,
                                        final int sample_period )
  {
    PerEngineAction set_live_data_config = new PerEngineAction(){

      public void call(EngineCallResult result)
      {
        try
        {
          result._engine_monitor.getEngine().setLiveDataConfiguration( set_ids, sample_period );
        }
        catch(Exception e)
        {
          result._exception = e;
        }
      }
    };

    validateActiveManager();
    synchronized(_playback_manager)
    {
      validateActiveManager();

      doToEachEngine( set_live_data_config,
                      new KillEngineOnAnyException("live_data_failure"));
    }
  }



  public void prepareMonitorForTestChange(EngineMonitor monitor)
  {
    // Passes the shared park point that start() and stop() release, then drops the monitor's live
    // engine reference.
    monitor.awaitServiceChange(_sample_park);
    monitor.resetLiveEngineReference();

  }



  /**
   * Shared with monitors through prepareMonitorForTestChange and released at the start of start()
   * and stop().
   */
  private final GroupParkPoint _sample_park = new GroupParkPoint();
  private final String _test_name;
  final EnginePlaybackManager _playback_manager;
  final ThreadGroupController _thread_controller;

  public static final int MIN_PARALLELISM = SystemProperties.getInstance()
          .getMinimumEngineCommandThreadPoolSize();
  public static final int MAX_PARALLELISM = SystemProperties.getInstance()
          .getMaximumEngineCommandThreadPoolSize();
  public static final int DEFAULT_PARALLELISM = SystemProperties.getInstance()
          .getEngineCommandParallelism();
  /** number of threads used while uploading test configurations and files to the engines */
  public static final int UPLOAD_PARALLELISM = SystemProperties.getInstance()
          .getEngineUploadParallelism();
    
  /**
   * Created with core and maximum at least 1. The 15-second keep-alive affects core threads only
   * while core timeout is allowed, that is, between resetThreadPool and the next calibration.
   */
  private static final ThreadPoolExecutor EXECUTOR_SERVICE =
    new ThreadPoolExecutor(Math.max(1,MIN_PARALLELISM),
                           Math.max(1,MIN_PARALLELISM),
                           15, TimeUnit.SECONDS,
                           new LinkedBlockingQueue<Runnable>());
  
  /**
   * @param newSize should be between EngineTestManager.MAX_PARALLELISM and
   *                EngineTestManager.MIN_PARALLELISM, inclusive
   */
  private static synchronized  void adjustThreadPoolSize(int newSize)
  {
    // A size of zero or less would make the executor throw, so it is clamped to 1 with a warning.
    if (newSize <= 0)
    {
      Debug.log.out("WARNING: Attempted to set thread pool size to "
                    + newSize
                    + ", using 1 instead");
      newSize = 1;
    }
    
    int currentCoreSize = EXECUTOR_SERVICE.getCorePoolSize();
    int currentMaxSize = EXECUTOR_SERVICE.getMaximumPoolSize();
    
    if (newSize == currentCoreSize && newSize == currentMaxSize)
    {
      return;  // don't do anything if sizes are the same
    }
    
    // The order matters because the executor rejects a core size above the maximum: when growing,
    // the maximum is raised first; when shrinking, the core is lowered first.
    if (newSize > currentMaxSize)
    {
      EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
      EXECUTOR_SERVICE.setCorePoolSize(newSize);
    }
    else if (newSize < currentCoreSize)
    {
      EXECUTOR_SERVICE.setCorePoolSize(newSize);
      EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
    }
    else
    {
      // newSize is between currentCoreSize and currentMaxSize
      // must adjust in correct order to avoid exceptions
      EXECUTOR_SERVICE.setCorePoolSize(newSize);
      EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
    }
  }

}
