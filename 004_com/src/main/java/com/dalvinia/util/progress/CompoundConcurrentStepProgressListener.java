/*
 * Passes each progress event on to every child listener it holds. The children live in an array
 * field that add and remove reassign, and each dispatch loop works on the array reference it read
 * when it started. An empty child list makes every event a no-op.
 */
package com.dalvinia.util.progress;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.util.ListenerManager;

public class CompoundConcurrentStepProgressListener implements ConcurrentStepProgressListener, ListenerManager<ConcurrentStepProgressListener>
{
    @Override
    public void addListener(ConcurrentStepProgressListener listener)
    {
        if (listener == null)
            throw new NullPointerException("listener");
        // A null child is refused here so the dispatch loops never call through a null entry.
        _children = (ConcurrentStepProgressListener[]) ArrayUtils.addTo(_children, listener);
    }

    @Override
    public void removeListener(ConcurrentStepProgressListener listener)
    {
        _children = (ConcurrentStepProgressListener[]) ArrayUtils.removeFrom(_children, listener);
    }

    @Override
    public void stepCompleted()
    {
        for (ConcurrentStepProgressListener listener : _children)
            listener.stepCompleted();
    }
    
    @Override
    public void checkForCancellation() throws CancelledOperationException
    {
        // The first child that throws stops the loop, so children after it are not asked and the
        // exception reaches the caller.
        for (ConcurrentStepProgressListener listener : _children)
            listener.checkForCancellation();
    }

    @Override
    public void stepFailed(Exception ex)
    {
        for (ConcurrentStepProgressListener listener : _children)
            listener.stepFailed(ex);
    }
    
    /**
     * Starts as a shared zero-length array so the loops need no null check.
     */
    private ConcurrentStepProgressListener[] _children = NO_CHILDREN;
    private static final ConcurrentStepProgressListener[] NO_CHILDREN = new ConcurrentStepProgressListener[0];
}
