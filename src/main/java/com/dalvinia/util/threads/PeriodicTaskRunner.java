/*
 * Starts and stops the single thread that runs a PeriodicTask. start builds a thread from the
 * factory, records it in the task's _active_thread and starts it. stop clears that field and
 * notifies the task's lock, so the waiting loop sees it is no longer active and exits. Start, stop
 * and naming are serialized on a start/stop lock, which is the runner itself unless one is given.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;

public class PeriodicTaskRunner<T extends PeriodicTask>
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public PeriodicTaskRunner(final ThreadFactory factory,
                            final T task)
  {
    this(factory,task,null);
  }

  public PeriodicTaskRunner(final ThreadFactory factory,
                            final T task, Object start_stop_lock)
  {
    // The non-short-circuit | evaluates both tests, and either null throws.
    if ((factory == null) | (task == null))
      throw new NullPointerException();
    if (start_stop_lock == null)
      start_stop_lock = this;
    _task = task;
    _thread_factory = factory;
    _start_stop_lock = start_stop_lock;
  }  

  //=========================================================================
  // CONTROL METHODS
  //=========================================================================

  public void start()
  {
    synchronized (_start_stop_lock)
    {
      Thread thread;
      // A live registered thread makes start do nothing. A registered thread that has died is
      // replaced by a new one.
      if (// already running
	  ( ((thread = getActiveThread()) != null) &&
	    // and not terminated for one reason or another
	    thread.isAlive() ) )
	return;

      thread = _thread_factory.newThread(_task);
      final String name = createName();
      if (name != null)
	thread.setName(name);
      // The thread is recorded before it starts, so its first checkRunning already sees itself as
      // active.
      _task._active_thread.set(thread);
      thread.start();
    }
  }

  public void stop()
  {
    final boolean send_notify;
    synchronized (_start_stop_lock)
    {
      // getAndSet shows whether a thread was registered, so the notify below happens only when
      // there was something to stop. stop does not wait for the thread to end.
      send_notify = _task._active_thread.getAndSet(null) != null;
    }
    if (send_notify)
    {
      // The notification wakes the wait in pauseForNextUpdate, and the loop there re-checks
      // checkRunning.
      final Object eventlock = _task.getLock();
      synchronized (eventlock)
      { eventlock.notifyAll(); }
    }
  }

  public void setName(final String name)
  {
    synchronized (_start_stop_lock)
    {
      _name = name;
      final Thread thread = getActiveThread();
      // A null name leaves the running thread's current name in place.
      if ( (thread != null) && (name != null) )
        thread.setName(name);
    }    
  }

  public final String getName()
  {
    synchronized (_start_stop_lock)
    {
      return _name;
    }
  }

  //=========================================================================
  // METHODS
  //=========================================================================

  public String createName()
  {
    // This can be overridden. By default it returns the last setName value, and null keeps the
    // name given by the factory.
    return getName();
  }

  public T getTask()
  {
    return _task;
  }
  
  public final Object getStartStopLock()
  {
    return _start_stop_lock;
  }

  protected final Thread getActiveThread()
  { 
    return _task._active_thread.get();
  }

  //=========================================================================
  // FIELDS
  //=========================================================================

  protected final ThreadFactory _thread_factory;
  private final T _task;
  private final Object _start_stop_lock;
  private String _name = null;
}
