package com.aldelix.trainer.model.engines;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Simple helper class for monitoring engine assignment processing through the various stages of its highly
 * asynchronous form.
 */
public class EngineAssignmentCompletionSequencer {

   /**
    * Monitors the progress associated with an active engine assignment.  Waits for cloud engine launches to
    * complete, and then waits for the resulting engine connections to complete.
    *
    * @param applicator applied configuration
    * @throws InterruptedException if waiting is interrupted
    */
   public final void monitorCompletion( final EngineConfigurationApplicator applicator )
      throws InterruptedException {
      // Launches are awaited before connections. A launch failure escapes as the unchecked
      // CancelledOperationException, so in that case connections are never awaited.
      awaitCloudEngineLaunch( applicator.getLaunchPool() );
      awaitEngineConnections( applicator.getConnectionPool() );
   }

   /**
    * Waits for all cloud engine launch tasks in the pool to complete.
    *
    * @param pool source engine pool
    * @throws InterruptedException if load engine launches are interrupted
    */
   protected void awaitCloudEngineLaunch( final CloudEngineLaunchPool pool )
      throws InterruptedException {
      final AutomatedProgressListener listener = new AutomatedProgressListener();
      pool.awaitCompletion( listener );
   }

   /**
    * Waits for all jobs posted to the connection pool's job queue to complete.
    *
    * @param pool source engine pool
    * @throws InterruptedException if the job queue monitoring is itself interrupted
    */
   protected void awaitEngineConnections( final EngineConnectionPool pool ) throws InterruptedException {
      final AutomatedProgressListener listener = new AutomatedProgressListener();
      pool.getJobQueue().awaitCompletion( listener );
   }

   static class AutomatedProgressListener implements ConcurrentStepProgressListener {

      @Override
      public void stepCompleted() {
      }

      @Override
      public void checkForCancellation() throws CancelledOperationException {
         // Once any step has failed, the next cancellation check throws, which stops the
         // surrounding wait.
         if ( _failure ) {
            throw new CancelledOperationException( "cancelled via out of band failure" );
         }
      }

      @Override
      public void stepFailed( final Exception ex ) {
         // Any single failure aborts the whole wait. The exception is unchecked and propagates out
         // of monitorCompletion.
         raiseCancellingFailure( ex );
      }

      public void raiseCancellingFailure( final Exception ex ) {
         _failure = true;
         throw new CancelledOperationException( ex );
      }

      /**
       * Volatile because the flag may be set and checked on different threads.
       */
      private volatile boolean _failure = false;
   }
}
