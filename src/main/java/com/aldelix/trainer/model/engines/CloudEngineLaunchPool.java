package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Pool for coordination of cloud engine launch requests.  These can be time intensive tasks, often involving
 * calls from non-GUI threads like test case execution.  Since these calls are executed on thread pools and should
 * never occur in the EDT, we currently implement a blocking call which waits for completion.
 */
public final class CloudEngineLaunchPool {

   CloudEngineLaunchPool() {
      // Launches run on the engine configuration manager's shared task service; the completion
      // service tracks which of them have finished.
      _completion_service = new ExecutorCompletionService<List<EngineConfigurationResult>>(
         EngineConfigurationManager.INSTANCE.getEngineTaskService() );
   }

   public synchronized int getTaskCount() {
      return _all_tasks.size();
   }

   synchronized ListenableFuture<List<EngineConfigurationResult>> startEngines(
      final Callable<List<EngineConfigurationResult>> launcher ) {

      final ListenableFuture<List<EngineConfigurationResult>> result =
         (ListenableFuture<List<EngineConfigurationResult>>) _completion_service.submit( launcher );
      // _all_tasks is never cleared, so getTaskCount counts every task this pool has started, and
      // cancellation reaches all of them.
      _all_tasks.add( result );
      ++_outstanding_tasks;
      return result;
   }

   /**
    * Provides the final pass of reporting for error information associated with cloud engine launching.  This
    * method should only be called from a non-EDT thread (e.g., in the manner of
    * {@link com.aldelix.trainer.controller.CompletionCallback#preCallbackExec(com.dalvinia.util.progress.ProgressListener)}).
    *
    * @param listener progress callback for cloud engine launch operations
    * @throws InterruptedException if interrupted
    * @throws com.dalvinia.util.progress.CancelledOperationException if the callback indicated that this
    * operation be interrupted
    */
   public synchronized void awaitCompletion( final ConcurrentStepProgressListener listener )
      throws InterruptedException, CancelledOperationException {

      try {
         // The loop holds this object's lock while waiting, so startEngines blocks until the wait
         // returns.
         while ( _outstanding_tasks > 0 ) {
            listener.checkForCancellation();
            // Polls with a 750 ms timeout instead of blocking, so cancellation is checked at least
            // that often.
            final Future<?> f = _completion_service.poll( 750, TimeUnit.MILLISECONDS );
            if ( f == null ) {
               continue;
            }

            try {
               f.get();
               listener.stepCompleted();
            }
            catch ( ExecutionException ee ) {
               // The listener decides whether a failure ends the wait; if it throws
               // CancelledOperationException, the catch below cancels every task.
               listener.stepFailed( ee );
            }
            --_outstanding_tasks;
         }
      }
      catch ( CancelledOperationException coe ) {
         // Every task ever started is cancelled with interruption. For tasks that have already
         // finished, cancel has no effect.
         for ( Future<?> f : _all_tasks ) {
            f.cancel( true );
         }
         throw coe;
      }
   }

   private final CompletionService<List<EngineConfigurationResult>> _completion_service;
   private final Collection<Future<?>> _all_tasks = new LinkedList<Future<?>>();
   private int _outstanding_tasks = 0;
}
