package com.dalvinia.jface.progress;

import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs the tasks a subclass submits on its own executor, waits for all of them while polling the
 * monitor for cancellation, and turns task failures into the exceptions IRunnableWithProgress
 * expects.
 */
public abstract class ConcurrentOperationsRunnable implements IRunnableWithProgress {

    protected abstract String getName();

    protected ThreadFactory createExecutorThreadFactory() {
        SimpleThreadFactory fact = new SimpleThreadFactory();
        fact.setDaemon(Boolean.FALSE);
        fact.setThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup());
        return fact;
    }
    
    protected ExecutorService createExecutorService() {
        return Executors.newCachedThreadPool(createExecutorThreadFactory());
    }

    /**
     * Schedule all of the work.
     * <p>
     * Creates the executor service, submits the tasks via {@link #submitTasks()}
     * and shuts the executor down so that it terminates once the submitted tasks
     * have finished. By default the executor's threads are created in the WPI
     * core thread group.
     * </p>
     */
    protected void scheduleWork() {
        _executor_service = createExecutorService();
        submitTasks();
        // Without shutdown, awaitTermination in run() would never return true and the polling loop
        // would not end.
        _executor_service.shutdown();
    }
    
    /**
     * Submit the tasks that will perform the work. Use
     * {@link #submitTask(Runnable)} and/or {@link #submitTask(Callable)}. Tasks
     * submitted with either method are tracked and completed by
     * {@link #run(IProgressMonitor)}.
     */
    protected abstract void submitTasks();

    /**
     * Only valid while submitTasks() runs: before scheduleWork() the executor is null, and after
     * shutdown the executor rejects new tasks.
     */
    protected <V> Future<V> submitTask(Callable<V> task) {
        Future<V> fut = _executor_service.submit(task);
        _submitted_tasks.add(fut);
        return fut;
    }
    
    protected Future<?> submitTask(Runnable task) {
        Future<?> fut = _executor_service.submit(task);
        _submitted_tasks.add(fut);
        return fut;
    }

    /**
     * Remove tasks completed since the last check and return the count removed.
     * Each done task is first passed to {@link #completeTask(Future)}, which
     * rethrows the failure of a failed task.
     * @return the number of tasks removed
     * @throws ExecutionException a completed task threw an exception
     * @throws InterruptedException interrupted while completing a task
     */
    private int removeSucceededTasks() throws ExecutionException, InterruptedException {
        int removed = 0;
        
        // completeTask runs before it.remove(), so a task that throws stays queued, and the tasks
        // after it are not checked on this pass.
        for (Iterator<Future<?>> it = _submitted_tasks.iterator(); it.hasNext(); ) {
            Future<?> fut = it.next();
            if (fut.isDone()) {
                completeTask(fut);
                ++removed;
                it.remove();
            }
        }
        
        return removed;
    }
    
    /**
     * How often run() checks for cancellation and reports finished tasks.
     */
    protected long _polling_interval_ms = 500;

    public void setEstimateCompletionByTasksSubmitted(boolean estimate) {
        _estimate_completion_by_tasks = estimate;
    }

    private boolean _estimate_completion_by_tasks = false;
    
    /**
     * If overridden, must be called, preferrably before any other processing is performed in the override.
     * @throws ExecutionException The computation threw an exception
     * @throws CancellationException The task was cancelled
     * @throws InterruptedException Interrupted while waiting for the task to complete
     */
    protected void completeTask(Future<?> fut) throws ExecutionException, CancellationException, InterruptedException {
        // Ensure tasks that threw an exception propogate the exception
        fut.get();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        scheduleWork();

        // With estimation on, each task is one unit of work. For example, 4 tasks give 4 units and
        // each finished task adds 1. A single task gives no useful fraction, so it counts as
        // unknown.
        int total_work = _submitted_tasks.size();
        if (!_estimate_completion_by_tasks || (total_work <= 1)) {
            total_work = IProgressMonitor.UNKNOWN;
        }

        monitor.beginTask(getName(), total_work);

        try {
            // Returns true only after shutdown and once every task has ended.
            while (!_executor_service.awaitTermination(_polling_interval_ms, TimeUnit.MILLISECONDS)) {
                if (monitor.isCanceled()) {
                    // Try to stop worker threads aggressively
                    _executor_service.shutdownNow();
                    throw new InterruptedException("Operation cancelled");
                }

                int completed = removeSucceededTasks();
                if (completed != 0) {
                    monitor.worked(completed);                    
                }
            }
            // Tasks that finished between the last poll and termination are completed and counted
            // here.
            Future<?> fut;
            while ((fut = _submitted_tasks.poll()) != null) {
                completeTask(fut);
                monitor.worked(1);
            }
        } catch (CancellationException e) {
            throw new InterruptedException(e.getMessage());
        } catch (ExecutionException e) {
            // The cause is the ExecutionException, which wraps the task's own exception.
            throw new InvocationTargetException(e);
        }
        
        // Not reached when a task failed or was cancelled.
        monitor.done();
    }

    private ExecutorService _executor_service;
    /**
     * Futures not yet completed, in submission order.
     */
    private final Queue<Future<?>> _submitted_tasks = new LinkedList<Future<?>>();
}
