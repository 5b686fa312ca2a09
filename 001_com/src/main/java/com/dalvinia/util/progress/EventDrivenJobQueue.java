/*
 * Base for job queues whose tasks report their own outcome by calling reportCompletion or
 * reportFailure, instead of being observed through futures. Subclasses add expected tasks with
 * registerOutstandingTasks. Each report moves one task from outstanding to an unreported
 * completion count or failure queue and notifies the monitor. awaitCompletion and
 * drainCompletedEvents forward those unreported outcomes to a listener. All counters are guarded
 * by one monitor: either the queue itself or the CompoundJobQueue it joins, on which that compound
 * queue also waits.
 */
package com.dalvinia.util.progress;

import java.util.LinkedList;
import java.util.Queue;

public abstract class EventDrivenJobQueue
  implements DrainableJobQueue
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public EventDrivenJobQueue()
  {
    _notification_monitor = this;
  }

  public EventDrivenJobQueue(final CompoundJobQueue queue)
  {
    // Sharing the compound queue's monitor lets a report here wake the thread waiting inside
    // CompoundJobQueue.awaitCompletion.
    _notification_monitor = queue;
    // The queue is added to the compound queue during construction, before any subclass
    // constructor has run.
    queue.addQueue(this);
  }
  
  //=========================================================================
  // METHODS
  //=========================================================================

  protected void registerOutstandingTasks(final int taskcount)
  {
    // Tasks should be registered before they can report. With 2 tasks registered after one has
    // already completed, outstanding is -1 and unreported is 1, so the total is 0 and a waiter may
    // return early.
    synchronized (_notification_monitor)
    {
      _outstanding_tasks += taskcount;
    }
  }

  public int getPendingTaskCount()
  {
    synchronized (_notification_monitor)
    {
      // Outcomes not yet sent count as pending, so awaitCompletion keeps going until the listener
      // has them. For example, 3 registered tasks with one completed and one failed, unsent, give
      // 1 + 1 + 1 = 3.
      return _unreported_completions
           + _unreported_failures.size()
           + _outstanding_tasks
           ;
    }
  }

  public void awaitCompletion(final ConcurrentStepProgressListener listener)
    throws InterruptedException,
           CancelledOperationException
  {
    synchronized (_notification_monitor)
    {
      // The wait below releases the monitor, which is what lets reportCompletion and reportFailure
      // get in from task threads.
      while (getPendingTaskCount() > 0)
      {
        sendNotifications(listener);
        listener.checkForCancellation();
	// NOTE: wake up every 750 ms even without notifications,
	// so that cancellation keeps being checked
	_notification_monitor.wait(750);
      }
    }
  }

  public boolean drainCompletedEvents(final ConcurrentStepProgressListener listener)
  {
    synchronized (_notification_monitor)
    {
      sendNotifications(listener);
      // Only outstanding tasks are checked, because every completion and failure was flushed to
      // the listener just above under the same lock.
      return (_outstanding_tasks == 0);
    }
  }
  
  private void sendNotifications(final ConcurrentStepProgressListener listener)
  {
    synchronized (_notification_monitor)
    {
      while (_unreported_completions >= 1)
      {
	_unreported_completions--;
	listener.stepCompleted();
      }
      Exception ex;
      // All completions are sent before any failure, so the listener does not see outcomes in the
      // order they happened.
      while ((ex = _unreported_failures.poll()) != null)
	listener.stepFailed(ex);
    }
  }

  public void reportCompletion()
  {
    synchronized (_notification_monitor)
    {
      _unreported_completions ++;
      _outstanding_tasks --;
      // notify wakes a single waiting thread. Waiters in awaitCompletion also wake on their own
      // every 750 ms.
      _notification_monitor.notify();
    }
  }

  public void reportFailure(final Exception ex)
  {
    // Null is rejected because poll uses null as its end-of-queue signal. A queued null would stop
    // the drain loop early and leave later failures unsent.
    if (ex == null)
      throw new NullPointerException("exception");
    synchronized (_notification_monitor)
    {
      _unreported_failures.add(ex);
      _outstanding_tasks --;
      _notification_monitor.notify();
    }
  }
  
  //=========================================================================
  // FIELDS
  //=========================================================================

  private int _outstanding_tasks = 0;
  private int _unreported_completions = 0;
  private final Queue<Exception> _unreported_failures = new LinkedList<Exception>();
  protected final Object _notification_monitor;
}
