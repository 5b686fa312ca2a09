/*
 * Runs one named test across every engine in the playback manager's engine list. Most operations
 * fan a PerEngineAction out over a shared static thread pool through doToEachEngine, collect one
 * EngineCallResult per engine in list order, then hand them to a ReduceAction on the calling
 * thread, which usually kills engines whose call failed. start launches a TestDataCollector per
 * engine; stop stops the engines, waits for the collector threads, then deactivates by sending
 * each engine an idle configuration. Many public calls first check that the playback manager still
 * names this instance as its test manager, and hold the manager's lock so the engine list cannot
 * change mid-operation.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.UserDistributionMap;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.GroupParkPoint;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.rmi.ConnectException;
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
 * Interface to iPlaybackEngine which supports a single test on multiple engines.
 */
public final class EngineTestManager implements Finishable {
   /**
    * Called once on the caller's thread after every per-engine task has been gathered; it receives
    * results in engine-list order, leaving out any task whose future failed.
    */
   public interface ReduceAction {
      void call ( Collection< EngineCallResult > results );
   }

   /**
    * Per-engine outcome: a null _exception means the action succeeded, and _request_time stays -1
    * until doToEachEngine stamps it at submission and again when the task starts.
    */
   public static class EngineCallResult {
      EngineCallResult ( EngineMonitor monitor, int engine_id ) {
         _engine_monitor = monitor;
         _engine_id = engine_id;
      }

      public long _request_time = -1;
      public final int _engine_id;
      public final EngineMonitor _engine_monitor;
      public Exception _exception = null;
   };

   /**
    * Runs on a pool thread, concurrently with the other engines' calls; implementations record
    * failures in the result's _exception, and any exception they do throw is caught and stored the
    * same way.
    */
   public interface PerEngineAction {
      void call ( EngineCallResult result );
   }

   /**
    * Reduce action which kills an engine whenever its call reported an exception.
    */
   public class KillEngineOnAnyException implements ReduceAction {
      public KillEngineOnAnyException ( String failure_name ) {
         _failure_name = failure_name;
      }

      /**
       * As an inner class it kills through the enclosing instance's playback manager, tagging each
       * failure with that instance's test name and the engine's last request time; successful
       * results are ignored.
       */
      public void call ( Collection< EngineCallResult > results ) {
         for ( EngineCallResult result : results ) {
            if ( result._exception != null ) {
               _playback_manager.kill( result._engine_monitor, result._exception, _failure_name, _test_name, result._request_time );
            }
         }
      }

      private final String _failure_name;
   }

   /**
    * Collector threads are grouped under the manager's thread group; resetThreadPool here drops
    * the shared static pool to MIN_PARALLELISM, which affects any other instance using it.
    */
   EngineTestManager ( EnginePlaybackManager manager, String test_name ) {
      _playback_manager = manager;
      _test_name = test_name;
      _thread_controller = new ThreadGroupController( manager._threads, "Engine Test data collectors" );

      resetThreadPool();
   }

   /**
    * Throws IllegalStateException once the playback manager has switched to another test manager,
    * so a stale instance cannot drive the engines.
    */
   private void validateActiveManager () {
      if ( _playback_manager.getTestManager() != this ) {
         throw new IllegalStateException( "Playback manager configured for different test" );
      }
   }

   public EnginePlaybackManager getPlaybackManager () {
      return _playback_manager;
   }

   /**
    * Sizes the shared pool from engine ping times: each ping is capped at one billion, the sum is
    * divided by one billion, and the result is raised to at least MIN_PARALLELISM but kept to no
    * more than the engine count or MAX_PARALLELISM. With MIN 2, MAX 16 and pings of 300,000,000,
    * 600,000,000 and 1,500,000,000, the capped sum 1,900,000,000 gives 1, raised to 2, and min(3,
    * 16) keeps 2.
    */
   public void callibrateThreadPool () {
      // Index 0 accumulates capped ping and index 1 counts engines; an array lets the anonymous
      // action update it, and the synchronized block guards it because actions run on several pool
      // threads at once.
      final long[] total_ping = new long[] { 0, 0 };

      doToEachEngine( new PerEngineAction() {
         @Override
         public void call ( EngineCallResult result ) {
            long ping = result._engine_monitor.ping();

            synchronized ( total_ping ) {
               total_ping[0] += Math.min( 1000 * 1000 * 1000L, ping );
               ++total_ping[1];
            }
         }
      }, null );

      total_ping[0] /= 1000 * 1000 * 1000L;
      total_ping[0] = Math.min( Math.min( total_ping[1], MAX_PARALLELISM ), Math.max( MIN_PARALLELISM, total_ping[0] ) );

      Debug.log.out( "Configuring engine command thread pool with size: " + total_ping[0] );
      // ThreadPoolExecutor rejects a core size above the maximum, so the maximum is first raised
      // to at least the new size, then the core set, then the maximum trimmed to match.
      EXECUTOR_SERVICE.setMaximumPoolSize( Math.max( EXECUTOR_SERVICE.getMaximumPoolSize(), (int) total_ping[0] ) );
      EXECUTOR_SERVICE.setCorePoolSize( (int) total_ping[0] );
      EXECUTOR_SERVICE.setMaximumPoolSize( (int) total_ping[0] );
      // Core threads stay alive while calibrated so each engine call finds a ready thread;
      // resetThreadPool turns the timeout back on.
      EXECUTOR_SERVICE.allowCoreThreadTimeOut( false );

      try {
         // Starting every core thread now surfaces an out-of-memory failure here, where it is
         // reported to the OOM monitor and rethrown.
         EXECUTOR_SERVICE.prestartAllCoreThreads();
      } catch ( OutOfMemoryError e ) {
         OOMMonitor.notifyOOM( e );
         throw e;
      }
   }

   /**
    * Starts single test data collection thread for each monitor configured by the playback manager.
    */
   public void start () {
      validateActiveManager();

      // Create a factory for the engine-specific task group.
      SimpleThreadFactory factory = new SimpleThreadFactory();

      factory.setDaemon( Boolean.FALSE );
      factory.setThreadGroup( _thread_controller._threads );
      factory.setPriority( 4 );

      // Allow any data collectors waiting for idle status to resume, and start a collector for each monitor.
      // The engine list is locked on the playback manager while the collectors are created.
      Collection< TestDataCollector > startup_sync = null;
      
      // Releasing the shared park point frees any collector parked through
      // prepareMonitorForTestChange before the new collectors are created.
      _sample_park.releaseAll();

      synchronized ( _playback_manager ) {
         List< EngineMonitor > monitors = _playback_manager.getEngineList();

         startup_sync = new ArrayList< TestDataCollector >( monitors.size() );

         for ( EngineMonitor monitor : monitors ) {
            TestDataCollector collector = new TestDataCollector( monitor, this, factory );
            startup_sync.add( collector );
            collector.start();
         }
      }

      // Now wait for the collectors to get up and running.
      for ( TestDataCollector startup : startup_sync ) {
         try {
            // Blocks until this collector's startup task completes; an interrupt abandons waiting
            // for the rest, while a failed startup kills just that engine with failure name
            // start_failure.
            startup._startup_task.get();
         } catch ( InterruptedException e ) {
            Debug.log.out( "EngineTestManager.start() received interrupt during startup", e );
            break;
         } catch ( ExecutionException e ) {
            // The ExecutionException itself is passed on when its cause is an Error rather than an
            // Exception.
            Exception cause = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            _playback_manager.kill( startup._monitor, cause, "start_failure", _test_name, System.currentTimeMillis() );
         }
      }
   }

   /**
    * Returns every engine to an idle configuration after a test: data is switched back to
    * configurable mode first, each engine then gets an idle test configuration, engines that fail
    * are killed, and finally the pool is shrunk and the manager is told to deactivate this
    * instance.
    */
   private void deactivate () {
      final EnginePlaybackManager playback_manager = _playback_manager;

      PerEngineAction action = new PerEngineAction() {
         @Override
         public void call ( EngineCallResult result ) {
            try {
               EngineMonitor monitor = result._engine_monitor;
               iPlaybackEngine engine = monitor.getEngine();

               PreparedObjectSerializer transfer = new TestConfigurationTransferrer( EngineConfigurationData.createIdleTestConfigurationData(
                     LiveMetricService.getActiveInstance().getTest(), monitor.getActiveEngineDefinitions() ) );

               try {
                  engine.setTestConfiguration( transfer );
               } finally {
                  // Temporary files made for the transfer are removed even when the engine rejects
                  // the configuration.
                  transfer.cleanupTemporaryFiles();
               }

               // Reached only when the idle configuration was accepted; on failure the reference
               // is left as is and the reduce kills the engine.
               monitor.resetLiveEngineReference();
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      };

      playback_manager.switchToConfigurableData();

      doToEachEngine( action, new KillEngineOnAnyException( "stop_failure" ) );

      resetThreadPool();

      playback_manager.deactivateTestManager( this );
   }

   /**
    * Shrinks the shared pool to MIN_PARALLELISM; the maximum is raised first so the core size
    * never exceeds it, and core timeout lets idle threads exit after the pool's 15 second
    * keep-alive.
    */
   private void resetThreadPool () {
      EXECUTOR_SERVICE.setMaximumPoolSize( Math.max( EXECUTOR_SERVICE.getMaximumPoolSize(), MIN_PARALLELISM ) );
      EXECUTOR_SERVICE.setCorePoolSize( MIN_PARALLELISM );
      EXECUTOR_SERVICE.setMaximumPoolSize( MIN_PARALLELISM );
      EXECUTOR_SERVICE.allowCoreThreadTimeOut( true );
   }

   /**
    * The timeout is converted to milliseconds, the unit stop works in.
    */
   public boolean finish ( long timeout, TimeUnit unit ) throws InterruptedException {
      return stop( unit.toMillis( timeout ) );
   }

   /**
    * Stops all engines in the configured engine monitor list, and then stops each collector task.
    */
   public boolean stop ( long timeout ) throws InterruptedException {
      // The timeout budget is measured from here, so time spent stopping engines is deducted from
      // the time given to collector threads.
      long start_time = System.currentTimeMillis();

      validateActiveManager();

      // Released so no collector stays parked on it while the threads are being stopped.
      _sample_park.releaseAll();

      PerEngineAction action = new PerEngineAction() {
         @Override
         public void call ( EngineCallResult result ) {
            try {
               result._engine_monitor.getEngine().stop();
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      };

      // Prevent engine list modifications while we are working
      synchronized ( _playback_manager ) {
         // Checked again after taking the lock, since the manager may have switched tests while
         // this thread waited for it.
         validateActiveManager();

         doToEachEngine( action, new KillEngineOnAnyException( "stop_failure" ) );
      }

      // Allow time for collector threads to finish up, then cancel them
      long specified_time = System.currentTimeMillis() - start_time;

      // Collectors get whatever remains of the timeout, but at least 10 ms: with a 5000 ms timeout
      // and engine stops taking 1200 ms they get 3800 ms; if stops took 6000 ms they still get 10.
      boolean success = _thread_controller.stop( Math.max( 10, timeout - specified_time ) );

      // Deactivation runs even when collectors did not finish in time; the returned flag only
      // reports whether they did.
      deactivate();

      // Release some idle threads
      EXECUTOR_SERVICE.setCorePoolSize( 1 );
      EXECUTOR_SERVICE.setMaximumPoolSize( 1 );

      return success;
   }

   /**
    * Validates every engine for playback in parallel, disables the configuration of each one that
    * fails, and falls back to the local engine when the manager reports no monitors left.
    */
   public void prepareEngines () throws Exception {
      // A plain queue is enough because only the reduce, which runs on the calling thread, adds to
      // it.
      final Queue< EngineConfiguration > invalid = new LinkedList< EngineConfiguration >();

      PerEngineAction action = new PerEngineAction() {
         public void call ( EngineCallResult result ) {
            try {
               result._engine_monitor.validateForPlayback();
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      };

      ReduceAction reduce_action = new ReduceAction() {
         public void call ( Collection< EngineCallResult > results ) {
            for ( EngineCallResult result : results ) {
               if ( result._exception != null ) {
                  EngineConfiguration failed_configuration = result._engine_monitor.getConfiguration();

                  Debug.log.out( "Error enabling engine " + failed_configuration.getEngineName(), result._exception );

                  invalid.offer( failed_configuration );
               }
            }
         }
      };

      // Now disable any engine which is in use and not ready
      synchronized ( _playback_manager ) {
         doToEachEngine( action, reduce_action );

         EngineConfiguration invalid_config;

         // Disabling happens only after doToEachEngine returns, so no configuration changes while
         // engine tasks are still running, and the held lock keeps the list stable throughout.
         while ( ( invalid_config = invalid.poll() ) != null ) {
            invalid_config.disable();
         }

         if ( !_playback_manager.hasMonitors() ) {
            // If an engine has not been successfully enabled, run on the local machine
            EngineConfiguration local_configuration = LocalEngineConfiguration.INSTANCE;

            // LocalEngineConfiguration.INSTANCE is one shared object, so each time this fallback
            // is taken the same configuration is added and enabled.
            _playback_manager._config_manager.addConfiguration( local_configuration );

            local_configuration.setAutoEnable( true );
            local_configuration.enable();
         }
      }
   }

   /**
    * Sends each engine its share of users per test case, looked up in the distribution map by
    * engine id, which is the engine's index in the list.
    */
   public void addUsersToEngines ( final UserDistributionMap new_user_map ) {
      final int num_testcases = new_user_map.getNumCases();

      validateActiveManager();

      doToEachEngine( new PerEngineAction() {
         public void call ( EngineCallResult result ) {
            try {
               iPlaybackEngine engine = result._engine_monitor.getEngine();
               int build = result._engine_monitor.getCachedVersion().getBuild();

               // Builds below this threshold, other than build 0, get one addUsers call per test
               // case; build 0 and newer builds get one call with the whole count array. The
               // request time is restamped before each call so a failure records the time of the
               // call that failed.
               if ( build < 9983 && build != 0 ) {
                  Debug.log.out( "Warning: Add-users call with obsolete engine: "
                        + result._engine_monitor.getConfiguration().getEngineName() );
                  for ( int i = 0; i < num_testcases; ++i ) {
                     result._request_time = System.currentTimeMillis();

                     engine.addUsers( i, new_user_map.getUsers( result._engine_id, i ) );
                  }
               } else {
                  int[] user_counts = new int[num_testcases];

                  for ( int i = 0; i < num_testcases; i++ ) {
                     user_counts[i] = new_user_map.getUsers( result._engine_id, i );
                  }

                  engine.addUsers( user_counts );
               }
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      }, new ReduceAction() {
         public void call ( Collection< EngineCallResult > results ) {
            for ( EngineCallResult result : results ) {
               // Connection failures are reported on the monitor and stored in the test without
               // killing the engine; any other failure kills it.
               if ( result._exception instanceof ConnectException ) {
                  result._engine_monitor.reportError( result._exception );

                  EngineError.storeErrorInTest( "add_users_failure", result._engine_monitor.getConfiguration().getEngineName(),
                        result._exception, null, result._request_time, SaveSchedulingPriority.DEEP_SAVE );
               } else if ( result._exception != null ) {
                  _playback_manager.kill( result._engine_monitor, result._exception, "add_users_failure", _test_name,
                        result._request_time );
               }
            }
         }
      } );
   }

   /**
    * Collects together the results of single-engine actions across the engine list
    * 
    * @param per_engine_action
    *           the action to call on each engine
    * @param reduce_action
    *           A callback object to notify when processing of all engines is complete.
    */
   public void doToEachEngine ( PerEngineAction per_engine_action, ReduceAction reduce_action ) {
      List< Future< EngineCallResult > > results;

      // The lock covers only building and submitting tasks; waiting on them happens outside it
      // unless the caller already holds the manager's lock, as stop and prepareEngines do.
      synchronized ( _playback_manager ) {
         List< EngineMonitor > monitors = _playback_manager.getEngineList();

         results = new ArrayList< Future< EngineCallResult > >( monitors.size() );

         ListIterator< EngineMonitor > monitor_iterator = monitors.listIterator();

         while ( monitor_iterator.hasNext() ) {
            final EngineMonitor monitor = monitor_iterator.next();

            // The engine id is the monitor's position in the engine list
            final EngineCallResult result = new EngineCallResult( monitor, monitor_iterator.previousIndex() );

            // Stamped at submission so a result carries a time even before its task starts; the
            // task restamps it when it actually runs.
            result._request_time = System.currentTimeMillis();

            results.add( EXECUTOR_SERVICE.submit( new Callable< EngineCallResult >() {
               public EngineCallResult call () throws Exception {
                  try {
                     result._request_time = System.currentTimeMillis();
                     per_engine_action.call( result );
                     return result;
                  } catch ( Exception e ) {
                     result._exception = e;
                     return result;
                  }
               }
            } ) );
         }
      }

      // Gather the engine responses in submission order.
      List< EngineCallResult > unsorted_results = new ArrayList< EngineCallResult >( results.size() );

      // Results are gathered in engine-list order whatever the completion order. An interrupt
      // does not stop gathering; the interrupt status is restored after the reduce. A future that
      // fails is logged and its engine left out.
      boolean interrupted = false;
      for ( Future< EngineCallResult > result : results ) {
         // After an interrupt the loop calls get again on the same future, so every submitted task
         // is still waited for.
         while ( true ) {
            try {
               unsorted_results.add( result.get() );
               break;
            } catch ( InterruptedException e ) {
               Debug.log.out( "EngineTestManager.doToEachEngine() - interrupted while waiting for tasks to complete:", e );
               interrupted = true;
            } catch ( Exception e ) {
               Debug.log.out( "EngineTestManager.doToEachEngine() - engine task failed:", e );
               break;
            }
         }
      }

      try {
         if ( reduce_action != null ) {
            reduce_action.call( unsorted_results );
         }
      } finally {
         // Restored in finally so the interrupt survives even if the reduce throws.
         if ( interrupted ) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Runs a parallel engine-level operation with higher parallelism. The thread pool size used by the caller will be increased for the duration
    * of the call, then restored after execution is complete.
    */
   public void doToEachEngine ( PerEngineAction action, ReduceAction reduce_action, int parallelism ) {
      // Raises the shared pool to the requested parallelism around one doToEachEngine: core 2 with
      // parallelism 8 runs with 8 threads, then returns to 2. A non-positive value, or one not
      // above the current core size, runs with the pool unchanged. The pool is static, so other
      // callers share the larger size meanwhile.
      int old_parallelism = EXECUTOR_SERVICE.getCorePoolSize();

      if ( 0 < parallelism ) {
         if ( parallelism <= old_parallelism ) {
            // Nothing to do!
            doToEachEngine( action, reduce_action );
            return;
         }

         try {
            // Maximum before core when growing, core before maximum when restoring, so the core
            // size never exceeds the maximum.
            EXECUTOR_SERVICE.setMaximumPoolSize( parallelism );
            EXECUTOR_SERVICE.setCorePoolSize( parallelism );

            doToEachEngine( action, reduce_action );
            return;
         } finally {
            EXECUTOR_SERVICE.setCorePoolSize( old_parallelism );
            EXECUTOR_SERVICE.setMaximumPoolSize( old_parallelism );
         }
      }
      
      doToEachEngine( action, reduce_action );
   }

   /**
    * Initializes uploads one engine at a time, in list order, on the calling thread; if one fails,
    * the engines before it are stopped and the exception rethrown. With engines A, B and C where C
    * fails, previous() steps back over C, then B and A are stopped.
    */
   public void initializeUploadManager ( UploadFileManager upload ) throws Exception, OutOfMemoryError {
      validateActiveManager();

      // Capture all engines in the list (since we are doing cascading stops) and ensure that it is not modified for the duration
      synchronized ( _playback_manager ) {
         validateActiveManager();

         ListIterator< EngineMonitor > monitor_iterator = _playback_manager.getEngineList().listIterator();

         while ( monitor_iterator.hasNext() ) {
            try {
               iPlaybackEngine engine = monitor_iterator.next().getEngine();

               engine.initializeUploadManager( upload );
            } catch ( Exception e ) {
               // Steps back over the engine that failed so that only engines whose initialization
               // succeeded are stopped.
               monitor_iterator.previous();

               while ( monitor_iterator.hasPrevious() ) {
                  iPlaybackEngine engine = monitor_iterator.previous().getEngine();

                  engine.stop();
               }

               throw e;
            }
         }
      }
   }

   public void applyUserContextPlayMode ( final int playmode ) {
      PerEngineAction action = new PerEngineAction() {
         @Override
         public void call ( EngineCallResult result ) {
            try {
               iPlaybackEngine engine = result._engine_monitor.getEngine();

               engine.applyUserContextPlayMode( playmode );
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      };

      // Validated before and after locking because the manager may switch tests while this thread
      // waits for the lock; any engine that fails is killed with failure name play_mode_failure.
      validateActiveManager();
      synchronized ( _playback_manager ) {
         validateActiveManager();

         doToEachEngine( action, new KillEngineOnAnyException( "play_mode_failure" ) );
      }
   }

   public void setLiveDataConfiguration ( final Collection< Integer > set_ids, final int sample_period ) {
      PerEngineAction action = new PerEngineAction() {
         @Override
         public void call ( EngineCallResult result ) {
            try {
               iPlaybackEngine engine = result._engine_monitor.getEngine();

               engine.setLiveDataConfiguration( set_ids, sample_period );
            } catch ( Exception e ) {
               result._exception = e;
            }
         }
      };

      // Same double check as for play mode; engines that fail are killed with failure name
      // live_data_failure.
      validateActiveManager();
      synchronized ( _playback_manager ) {
         validateActiveManager();

         doToEachEngine( action, new KillEngineOnAnyException( "live_data_failure" ) );
      }
   }

   /**
    * Hands the shared sample park point to the monitor's awaitServiceChange, then drops its live
    * engine reference; start and stop release everything parked on that point.
    */
   public void prepareMonitorForTestChange ( EngineMonitor monitor ) {
      monitor.awaitServiceChange( _sample_park );
      monitor.resetLiveEngineReference();
   }

   /**
    * Shared by all collectors of this test; releaseAll in start and stop frees whatever is parked
    * on it.
    */
   private final GroupParkPoint _sample_park = new GroupParkPoint();
   final EnginePlaybackManager _playback_manager;
   final ThreadGroupController _thread_controller;
   private final String _test_name;

   // Engine controller thread pool used to run queries to the engines
   public static final int MIN_PARALLELISM = SystemProperties.getInstance().getMinimumEngineCommandThreadPoolSize();
   public static final int MAX_PARALLELISM = SystemProperties.getInstance().getMaximumEngineCommandThreadPoolSize();
   public static final int UPLOAD_PARALLELISM = SystemProperties.getInstance().getEngineUploadParallelism();

   /**
    * One pool for all instances; its queue is unbounded, so threads beyond the core size are never
    * created and the core size sets how many engine calls run at once. Idle threads exit after 15
    * seconds when core timeout is allowed.
    */
   private static final ThreadPoolExecutor EXECUTOR_SERVICE = new ThreadPoolExecutor( 1, 1, 15, TimeUnit.SECONDS,
         new LinkedBlockingQueue< Runnable >() );

   public static boolean _debug_capacity = DebugProperties.getDebugState( "EngineTestManager.capacity" );
}
