/*
 * Owns a ThreadGroup and shuts down the threads in it. initiateStop sets the stopped flag and, if
 * it was clear, wakes the threads: by interrupting the group when that is enabled, and by calling
 * notifyAll on each registered monitor. stop then joins the group's threads, including those of
 * subgroups, within one overall millisecond budget. If all of them end in time it destroys the
 * group; otherwise it logs each remaining thread's stack trace and marks the group daemon.
 */
package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class ThreadGroupController
  implements Finishable
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================
  
  public ThreadGroupController(final ThreadGroup parent, final String name)
  {
    _threads = new ThreadGroup(parent,name);
  }

  //=========================================================================
  // METHODS
  //=========================================================================

  public void setWakeupWithInterrupt(final boolean interrupt)
  {
    _wakeup_with_interrupt = interrupt;
  }

  /**
   * Adds an object whose monitor is notified (via notifyAll) when the threads are woken up.
   */
  public boolean addNotifyOnWakeup(final Object lock)
  {
    if (lock == null)
      throw new NullPointerException();
    // A CopyOnWriteArraySet lets wakeupThreads iterate while other threads add or remove monitors.
    // Adding a monitor that is already present returns false.
    return _notify_on_wakeup.add(lock);
  }

  public boolean removeNotifyOnWakeup(final Object lock)
  {
    return _notify_on_wakeup.remove(lock);
  }

  protected void wakeupThreads()
  {
    // Interrupts go out first, then each registered monitor is notified. Its lock is taken for the
    // call because notifyAll needs ownership.
    if (_wakeup_with_interrupt)
      interruptThreads();

    // wake up the others, now
    for (final Object lock : _notify_on_wakeup)
      synchronized (lock)
	{
	  lock.notifyAll();
	}
  }

  protected void interruptThreads()
  {
    _threads.interrupt();
  }

  public void initiateStop()
  {
    if (! _stopped)
    {
      _stopped = true;
      wakeupThreads();
    }
  }

  public boolean finish(final long time, final TimeUnit unit)
    throws InterruptedException
  { 
    return stop(unit.toMillis(time)); 
  }

  public boolean finish(final Duration timeout) throws InterruptedException
  {
    return stop(timeout.toMilliSeconds());
  }
  
  public boolean stop(long timeout_ms)
    throws InterruptedException
  {
    // parentOf is also true for the group itself. Any thread in this group or one of its subgroups
    // is refused, because it would end up joining itself.
    if (_threads.parentOf(Thread.currentThread().getThreadGroup()))
      throw new RuntimeException("Cannot stop controller from child thread");

    initiateStop();

    int threadcount = 0;
    // Enumeration stops at the array length, but later rounds enumerate again, so groups with more
    // than 50 threads are still joined.
    Thread[] threads = new Thread[50];
    StringBuilder stuckmessage = null;
    for (;;)
    {
      // The post-decrement turns threadcount into the index of the next thread to join. When it
      // was 0 it becomes -1, and the else branch enumerates again, which also catches threads
      // started meanwhile.
      if (threadcount-- > 0)
      {
	// A budget of zero or less skips joining. That matters because join(0) would wait with no
	// limit.
	if (timeout_ms > 0)
	{
	  final long time = System.currentTimeMillis();
	  threads[threadcount].join(timeout_ms);
	  // Time spent is taken off the shared budget. With 1000 ms, a first join taking 300 ms leaves
	  // 700 ms for all the others.
	  timeout_ms -= (System.currentTimeMillis() - time);
	  continue;
	}
	else
	{
	  // timeout expired - report the threads that are still running
	  stuckmessage
	    = new StringBuilder(5000)
	    .append("ThreadGroupController.stop() - group ")
	    .append(_threads)
	    .append(" appears unresponsive:\n")
	    ;
	  // activeCount is an estimate, and the array is only enlarged for this final snapshot.
	  int activethreads = _threads.activeCount();
	  if (activethreads > threads.length)
	    threads = new Thread[activethreads];
	  threadcount = _threads.enumerate(threads,true);
	  while (threadcount-- > 0)
	  {
	    stuckmessage
	      .append(threads[threadcount]).append(" stuck at\n")
	      .append(ThreadUtils.printStackTrace(threads[threadcount].getStackTrace()))
	      ;
	  }
	}
      }
      else
      {	
	threadcount
	  = _threads.enumerate(threads,true);
	if (threadcount > 0) continue;
      }
      // This is reached after the stuck-thread report, or when enumeration finds no live threads.
      break;
    }
    if (stuckmessage == null)
    {
      // The group is destroyed only after every thread ended. ThreadGroup.destroy throws on a
      // group that is already destroyed, hence the check.
      if (!_threads.isDestroyed())
	_threads.destroy();
    }
    else
    {
      // A daemon group is destroyed automatically once its last thread ends, which covers the
      // threads left running here.
      _threads.setDaemon(true);
      Debug.log.out(stuckmessage.toString());
    }

    // The result is true only if every thread ended within the budget.
    return (stuckmessage == null);
  }
  
  //=========================================================================
  // Object METHODS
  //=========================================================================
  
  protected void finalize()
    throws Throwable
  {
    // Finalization destroys the group if stop never did.
    if (!_threads.isDestroyed())
      _threads.destroy();

    super.finalize();
  }
  
  //=========================================================================
  // PROPERTIES
  //=========================================================================
  
  public final boolean isStopped()
  { return _stopped; }

  //=========================================================================
  // FIELDS
  //=========================================================================

  public final ThreadGroup _threads;
  private volatile boolean _stopped = false;
  private volatile boolean _wakeup_with_interrupt = false;
  private final Set<Object> _notify_on_wakeup
    = new CopyOnWriteArraySet<Object>();
}
