package com.dalvinia.util.progress;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracks outstanding jobs and reports their completion
 * and failure events.  All public methods are thread safe.  Uses object's
 * monitor to notify waiters and lock internal state.  Can register an outer
 * monitor as the target of notifications, this will then also be used to lock
 * the internal state.  This can be used with CompoundJobQueue to share the same
 * monitor as other completion queue's belonging to the compound queue.
 */
public abstract class EventDrivenJobQueue implements DrainableJobQueue
{
    /**
     * Constructor for standalone job queue
     */
    public EventDrivenJobQueue()
    {
        // A standalone queue locks and notifies on itself.
        _notification_monitor = this;
    }
    
    /**
     * Constructor for compound (or sub) job queue
     * @param parent
     */
    public EventDrivenJobQueue(CompoundJobQueue parent)
    {
        // Sharing the parent's monitor lets one wait in the compound queue wake on a report from
        // any member.
        _notification_monitor = parent;
        parent.addQueue(this);
    }
    
    /**
     * Registers the specified number of expected tasks
     * 
     * @param taskcount
     */
    protected void registerOutstandingTasks(int taskcount)
    {
        // Register before the tasks can report. A report that arrives first pushes the count below
        // zero, and awaitCompletion may return early.
        synchronized (_notification_monitor)
        {
            _outstanding_tasks += taskcount;
        }
    }
    
    /**
     * Return count of operations that have been queued but not yet completed
     */
    @Override
    public int getPendingTaskCount()
    {
        synchronized (_notification_monitor)
        {
            // Includes events received but not yet delivered, so awaitCompletion keeps looping
            // until the listener has seen them.
            return _unreported_completions + _unreported_failures.size() + _outstanding_tasks;
        }
    }
    
    
    @Override
    public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException
    {
        synchronized (_notification_monitor)
        {
            for (;;)
            {
                if (getPendingTaskCount() <= 0)
                    return;
                // Runs with the monitor held, so reporting threads block until wait releases it.
                sendNotifications(listener);
                listener.checkForCancellation();
                // Cancellation is only checked between waits, so it may not be detected until the timeout expires.
                _notification_monitor.wait(NOTIFICATION_TIMEOUT_MS);
            }
        }
    }
    
    @Override
    public boolean drainCompletedEvents(ConcurrentStepProgressListener listener)
    {
        synchronized (_notification_monitor)
        {
            sendNotifications(listener);
            // sendNotifications has just emptied the unreported events, so this matches a pending
            // count of zero.
            return (_outstanding_tasks == 0) ? true : false;
        }
    }
    
    
    private void sendNotifications(ConcurrentStepProgressListener listener)
    {
        synchronized (_notification_monitor)
        {
            // Completions are always delivered before failures, whatever their arrival order.
            while (_unreported_completions >= 1)
            {
                _unreported_completions--;
                listener.stepCompleted();
            }
            for (Exception ex; (ex = _unreported_failures.poll()) != null; )
                listener.stepFailed(ex);
        }
    }

    public void reportCompletion()
    {
        synchronized (_notification_monitor)
        {
            _unreported_completions++;
            _outstanding_tasks--;
            // notify wakes a single waiter.
            _notification_monitor.notify();
        }
    }
    
    public void reportFailure(Exception ex)
    {
        // A null entry would look like an empty queue to poll in sendNotifications and would stop
        // delivery early.
        if (ex == null)
            throw new NullPointerException("exception");
        synchronized (_notification_monitor)
        {
            _unreported_failures.add(ex);
            _outstanding_tasks--;
            _notification_monitor.notify();
        }
    }
    
    /**
     * Bounds how long a cancellation goes unseen when no report arrives.
     */
    private static final int NOTIFICATION_TIMEOUT_MS = 750;
    
    private int _outstanding_tasks = 0;
    private int
                        _unreported_completions = 0;
    private final Queue<Exception> _unreported_failures = new LinkedList<Exception>();
    protected final Object _notification_monitor;
}
