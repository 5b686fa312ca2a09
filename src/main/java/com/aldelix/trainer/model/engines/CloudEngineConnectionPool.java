/*
 * Tracks cloud engines that have been launched but have not yet connected, counting each one as an
 * outstanding task on a job queue taken from an EngineConnectionPool. Registering an engine while
 * none are pending attaches an activation listener to EngineConfigurationManager. Later events for
 * a registered engine (activation, removal, failed auto-activation, or its having finished
 * running) report a completion or failure on that queue. The listener removes itself once the
 * pending set is empty. Access to the set is guarded by _notification_monitor.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.util.progress.EventDrivenJobQueue;

import java.util.HashSet;
import java.util.Set;

/**
 * Collector for engine connection status.
 */
class CloudEngineConnectionPool extends EventDrivenJobQueue
   implements CloudEngineConnectionMonitor {

   /**
    * The job queue comes from the given pool, so completions and failures reported here are
    * counted by that pool's queue.
    */
   CloudEngineConnectionPool( final EngineConnectionPool pool ) {
      super( pool._job_queue );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void registerPendingCloudEngineConnection( final CloudEngineConfiguration engine ) {
      // The emptiness check and the add happen under one lock, so only the empty-to-nonempty
      // transition attaches the listener. Registering A then B attaches it once, on A.
      final boolean no_listener;
      synchronized ( _notification_monitor ) {
         no_listener = _remaining_engines.isEmpty();
         _remaining_engines.add( engine );
      }
      // One outstanding task per registration, later balanced by a single reportCompletion or
      // reportFailure in the listener.
      registerOutstandingTasks( 1 );
      if ( no_listener ) {
         EngineConfigurationManager.INSTANCE.addListener( _listener );
      }
   }

   final Set<EngineConfiguration> _remaining_engines = new HashSet<EngineConfiguration>();

   private final EngineActivationListener _listener = new EngineActivationListener() {
      private void engineConnectionAttemptCompleted(
         final EngineConfiguration config, final Exception ex ) {

         boolean no_more_engines = false;
         synchronized ( CloudEngineConnectionPool.this._notification_monitor ) {
            // remove returns false for engines never registered or already reported, so events
            // from unrelated engines, or repeated events for one engine, change nothing.
            if ( CloudEngineConnectionPool.this._remaining_engines.remove( config ) ) {
               if ( ex != null ) {
                  CloudEngineConnectionPool.this.reportFailure( ex );
               }
               else {
                  CloudEngineConnectionPool.this.reportCompletion();
               }
               no_more_engines = CloudEngineConnectionPool.this._remaining_engines.isEmpty();
            }
         }
         // The listener is removed outside the lock, mirroring how it is added.
         if ( no_more_engines ) {
            EngineConfigurationManager.INSTANCE.removeListener( this );
         }
      }

      /**
       * Not needed so ignored.
       * {@inheritDoc}
       */
      @Override
      public void engineForcablyDisabled(
         final EngineConfiguration config, final EngineMetricSetDefinition definition, final Exception e ) {
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void engineConfigurationStateChanged( final CloudEngineConfiguration config ) {
         // An engine that finished running before connecting counts as a failed start, reported
         // with a start-failed message.
         if ( config.isFinishedRunning() ) {
            engineConnectionAttemptCompleted( config, new Exception( TextFactory.getText(
               "CloudEngineEnableJob.startfailed", config.getEngineName() ) ) );
         }
      }

      /**
       * Not needed so ignored.
       * {@inheritDoc}
       */
      @Override
      public void engineConfigurationStateChangeFailed( final CloudEngineConfiguration config, final Exception e ) {
      }

      /**
       * The engine has been removed, treat it just like we do on completion.
       * {@inheritDoc}
       */
      @Override
      public void engineConfigurationRemoved( final EngineConfiguration config ) {
         // A removed engine is treated as a successful completion because no exception is passed.
         engineConnectionAttemptCompleted( config, null );
      }

      @Override
      public void engineConfigurationAdded( EngineConfiguration ec ) {
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void engineAutoActivationFailed( final EngineConfiguration config, final Exception e ) {
         engineConnectionAttemptCompleted( config, e );
      }

      /**
       * An activation state change counts as a completed connection attempt.
       * {@inheritDoc}
       */
      @Override
      public void engineActivationStateChanged( final EngineConfiguration engine ) {
         engineConnectionAttemptCompleted( engine, null );
      }
   };
}
