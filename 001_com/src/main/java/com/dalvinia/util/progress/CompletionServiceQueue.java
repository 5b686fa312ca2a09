/*
 * Tracks tasks run through an ExecutorCompletionService and reports each finished one to a
 * progress listener. Each submit raises an atomic pending count before handing the task to the
 * service. reportCompletion takes a finished future, tells the listener whether it succeeded or
 * failed, and then lowers the count. awaitCompletion blocks until the count reaches zero, polling
 * with a timeout. drainCompletedEvents reports only the futures that are already done and returns
 * whether nothing is still pending.
 */
package com.dalvinia.util.progress;

import com.aldelix.util.Debug;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CompletionServiceQueue<V>
  implements DrainableJobQueue
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public CompletionServiceQueue(final Executor executor)
  {
    _completion_service = new ExecutorCompletionService<V>(executor);
  }

  public int getPendingTaskCount()
  {
    return _pending_task_count.get();
  }
  
  //=========================================================================
  // METHODS
  //=========================================================================

  public void submit(final Runnable task)
  {
    // The count is raised before the task is submitted. Otherwise a concurrent awaitCompletion
    // could read zero and return while the task is already queued.
    _pending_task_count.incrementAndGet();
    // The Runnable is paired with a null result, so its future yields null on success.
    _completion_service.submit(task, null);
  }

  public void submit(final Callable<V> task)
  {
    _pending_task_count.incrementAndGet();
    _completion_service.submit(task);
  }

  public void awaitCompletion(final ConcurrentStepProgressListener listener)
    throws InterruptedException,
           CancelledOperationException
  {
    while (_pending_task_count.get() > 0)
    {
      // The 750 ms timeout makes the loop call checkForCancellation at least that often, even
      // while no task finishes.
      final Future<V> f = _completion_service.poll(750,TimeUnit.MILLISECONDS);
      if (f != null)
        reportCompletion(f,listener);
      listener.checkForCancellation();
    }
  } 

  public boolean drainCompletedEvents(final ConcurrentStepProgressListener listener)
  {
    Future<V> f;
    while ((f = _completion_service.poll()) != null)
      reportCompletion(f,listener);
    // The result is true only when every submitted task has been polled and reported. A task still
    // running, or one finished after the drain loop stopped, keeps it false.
    return (_pending_task_count.get() == 0);
  }

  private void reportCompletion(final Future<V> future,
                                final ConcurrentStepProgressListener listener)
  {
    // The loop repeats get until the outcome has been read. An interrupt is logged instead of
    // propagated, and the future is reported and counted down once for this call.
    boolean success = false;
    do
    {
      try
      {
        try
        {
          future.get();
          listener.stepCompleted();
        }
        catch (ExecutionException ee)
        {
          // A task that threw is reported through stepFailed with the ExecutionException that
          // wraps its exception.
          listener.stepFailed(ee);
        }
        success = true;
      }
      catch (InterruptedException ie)
      {
        Debug.log.out
          ("CompletionServiceQueue.reportCompletion"
          +" - interrupted while retrieving completed task, will retry",
           ie);
      }
    }
    while(! success);
    // The count drops only after the listener has been told, so awaitCompletion cannot return
    // before the last outcome is delivered.
    _pending_task_count.decrementAndGet();
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  private final AtomicInteger _pending_task_count = new AtomicInteger();
  private final CompletionService<V> _completion_service;
}
