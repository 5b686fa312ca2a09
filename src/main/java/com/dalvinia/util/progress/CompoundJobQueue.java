/*
 * Combines several drainable queues so a caller can wait for all of them with one listener.
 * awaitCompletion drains each queue every 750 ms and drops those that report complete, until at
 * most one remains. It then hands over to that queue's own awaitCompletion. Every method
 * synchronizes on the instance, which EventDrivenJobQueue members created with this queue also use
 * as their monitor.
 */
package com.dalvinia.util.progress;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompoundJobQueue
  implements ConcurrentJobQueue
{
  //=========================================================================
  // METHODS
  //=========================================================================

  public synchronized int getPendingTaskCount()
  {
    int count = 0;
    // The total covers only queues still in the list. Queues dropped by awaitCompletion no longer
    // count.
    for (final DrainableJobQueue queue : _queues)
      count += queue.getPendingTaskCount();
    return count;
  }

  public synchronized void addQueue(final DrainableJobQueue queue)
  {
    if (queue == null)
      throw new NullPointerException("queue");
    _queues.add(queue);
  }

  public synchronized void awaitCompletion(final ConcurrentStepProgressListener listener)
    throws InterruptedException,
           CancelledOperationException
  {
    // While several queues remain, drain the completion events of each
    // at a fixed polling interval; once only one queue is left,
    // wait on it directly.
    while (_queues.size() >= 2)
    {
      final Iterator<DrainableJobQueue> it = _queues.iterator();
      while (it.hasNext())
      {
        final DrainableJobQueue djq = it.next();
        // The iterator's remove is used because entries are dropped while looping over the list.
        final boolean queue_complete = djq.drainCompletedEvents(listener);
        if (queue_complete)
          it.remove();
      }
      listener.checkForCancellation();
      // The wait releases this monitor, so member queues that share it can report and wake this
      // loop before 750 ms.
      wait(750);
    }
    if (! _queues.isEmpty())
    {
      // This runs while holding this monitor. Unless the member queue waits on this same monitor,
      // addQueue and getPendingTaskCount from other threads block until it returns.
      _queues.get(0).awaitCompletion(listener);
      // If awaitCompletion throws on cancellation or interrupt, the list is not cleared and the
      // last queue stays in it.
      _queues.clear();
    }
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  private final List<DrainableJobQueue> _queues = new LinkedList<DrainableJobQueue>();
}
