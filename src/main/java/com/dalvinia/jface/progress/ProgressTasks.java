package com.dalvinia.jface.progress;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Static helpers for waiting on work with progress shown.
 */
public abstract class ProgressTasks {

    /**
     * A cancel request is noticed within about this delay, because the task is polled at this
     * interval.
     */
    final static long UI_CANCELLATION_POLLING_DELAY_MS = 600;

    /**
     * Wait for the specified future using an etched in place progress bar and a
     * cancel button. If the monitor is canceled, stop waiting for task result and
     * throw an {@link InterruptedException}. The task's result is returned.
     * @param <V> The task's return type
     * @param context {@link IRunnableContext} in which to run etched in place progress
     * @param task The task to wait for
     * @param text The operation name to display
     * @param cancelable whether or not to include a cancel button
     * @return task's return value
     * @throws InvocationTargetException If task threw an exception
     * @throws InterruptedException If the user elects to cancel
     * @throws RuntimeException if task was cancelled unexpectedly (i.e. not due to user
     * cancelation using the etched in progress cancel button)
     */
    public static <V> V waitWithProgressBar(IRunnableContext context, final Future<V> task, final String text, boolean cancelable) 
    throws InvocationTargetException, InterruptedException {
        // Carries the result out of the runnable, which runs on another thread because fork is
        // true.
        final AtomicReference<V> result = new AtomicReference<V>();

        context.run(true, cancelable, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                monitor.beginTask(text, IProgressMonitor.UNKNOWN);

                boolean success = false;

                do {
                    try {
                        // A CancellationException is not caught here and propagates unchecked.
                        result.set(task.get(UI_CANCELLATION_POLLING_DELAY_MS, TimeUnit.MILLISECONDS));
                        success = true;
                    } catch (ExecutionException e) {
                        throw new InvocationTargetException(e);
                    } catch (TimeoutException e) {
                        if (monitor.isCanceled()) {
                            // Cancelling only stops the wait. The task itself is not cancelled and
                            // keeps running.
                            InterruptedException e1 = new InterruptedException();
                            e1.initCause(e);
                            throw e1;
                        }
                    }
                } while (!success);
            }

        });

        // Null if the task produced null.
        return result.get();
    }
}
