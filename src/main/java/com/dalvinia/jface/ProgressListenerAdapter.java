package com.dalvinia.jface;

import org.eclipse.core.runtime.IProgressMonitor;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;

/**
 * Reports the steps of a long operation to an Eclipse progress monitor, one unit of work a step,
 * and cancels the operation when the monitor's user cancels.
 */
public class ProgressListenerAdapter implements ProgressListener
{
    public ProgressListenerAdapter(IProgressMonitor monitor)
    {
        _monitor = monitor;
    }

    public void stepCompleted()
    {
        _monitor.worked(1);
    }

    public void checkForCancellation() throws CancelledOperationException
    {
        if (_monitor.isCanceled())
            throw new CancelledOperationException();
    }

    private final IProgressMonitor _monitor;
}
