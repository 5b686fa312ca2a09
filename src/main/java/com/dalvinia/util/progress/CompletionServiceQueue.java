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

/**
 * Queues jobs to a Java <code>CompletionService</code> and reports completion
 * and failure events
 */
public class CompletionServiceQueue<V> implements DrainableJobQueue
{
    public CompletionServiceQueue(Executor executor)
    {
        // Finished tasks wait in the completion service until polled, so each is reported by
        // whichever thread polls it.
        _completion_service = new ExecutorCompletionService<V>(executor);
    }
    
    /**
     * Return count of operations that have been queued but not yet completed
     */
    @Override
    public int getPendingTaskCount()
    {
        return _pending_task_count.get();
    }
    
    /**
     * Submit new job as a Runnable
     */
    public void submit(Runnable task)
    {
        // Counting before submitting means a concurrent awaitCompletion cannot see zero while this
        // task is already queued.
        _pending_task_count.incrementAndGet();
        // Runnable jobs complete with a null result.
        _completion_service.submit(task, null);
    }

    /**
     * Submit new job as a Callable
     */
    public void submit(Callable<V> task)
    {
        _pending_task_count.incrementAndGet();
        _completion_service.submit(task);
    }

    /**
     * Block until all submitted tasks have been completed
     * @throws InterruptedException if thread interrupted while awaiting completion
     * @throws CancelledOperationException if cancellation detected while waiting for completion
     */
    @Override
    public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException
    {
        for (;;)
        {
            // Returns at once when nothing was submitted or every task has been reported.
            if (_pending_task_count.get() <= 0)
                return;
            // The 750 ms poll bounds how long a cancellation can go unnoticed while no task
            // finishes.
            final Future<V> f = _completion_service.poll(750, TimeUnit.MILLISECONDS);
            if (f != null)
                reportCompletion(f, listener);
            // A CancelledOperationException leaves the remaining tasks counted as pending.
            listener.checkForCancellation();
        }
    }
    
    /**
     * Drain completed records from job queue
     * 
     * @param listener sink for completion events
     * @return true if all submitted jobs have completed, false otherwise
     */
    @Override
    public boolean drainCompletedEvents(ConcurrentStepProgressListener listener)
    {
        // Non-blocking: reports only tasks that have already finished.
        for (Future<V> f; (f = _completion_service.poll()) != null; )
            reportCompletion(f, listener);
        // True only once every submitted task has been reported, not merely finished.
        return (_pending_task_count.get() == 0) ? true : false;
    }
    
    /**
     * Report step completion to listener
     * @param future completed job
     * @param listener target for progress events
     */
    private void reportCompletion(Future<V> future, ConcurrentStepProgressListener listener)
    {
        // Retries until the result is read, so a polled future is never dropped; an interrupt is
        // logged, not rethrown.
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
                    // A task that threw still counts as done once its failure is reported.
                    listener.stepFailed(ee);
                }
                success = true;
            }
            catch (InterruptedException ie)
            {
                Debug.log.out("CompletionServiceQueue.reportCompletion - interrupted while retrieving completed task, will retry", ie);
            }
        } while (! success);
        // Only decrement completed task count after step complete notification delivered
        _pending_task_count.decrementAndGet();
    }
    

    /**
     * Submitted tasks minus reported ones.
     */
    private final AtomicInteger _pending_task_count = new AtomicInteger();
    private final CompletionService<V> _completion_service;
}
