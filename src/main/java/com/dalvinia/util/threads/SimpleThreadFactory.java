/*
 * A configurable ThreadFactory. Each new thread gets the configured group and stack size and a
 * name made of the prefix and a running number, plus a daemon flag and priority when those are
 * set. Settings are volatile fields read at each newThread call, and clone produces a factory with
 * the same settings to adjust further.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleThreadFactory
  implements Cloneable, ThreadFactory
{
  //=========================================================================
  // CONSTRUCTORS
  //=========================================================================

  public SimpleThreadFactory()
  {
  }

  //=========================================================================
  // ThreadFactory METHODS
  //=========================================================================

  public Thread newThread(final Runnable r)
  {
    // Numbers start at 1, giving "Thread 1", "Thread 2" and so on. A null group lets the Thread
    // constructor choose the group, and a stack size of 0 leaves it to the platform.
    final Thread thread = new Thread
      (_group, r, _thread_name_prefix + _thread_number.incrementAndGet(),
       _stack_size);
    {
      // Reading the volatile into a local makes the null check and the call see the same value.
      final Boolean daemon = _daemon;
      if (daemon != null) thread.setDaemon(daemon);
    }
    {
      final int priority = _priority;
      // The default of 0 is outside the 1 to 10 priority range, so by default the thread keeps the
      // priority it inherited.
      if (Thread.MIN_PRIORITY <= priority && priority <= Thread.MAX_PRIORITY)
        thread.setPriority(priority);
    }
    return thread;
  }

  //=========================================================================
  // Cloneable METHODS
  //=========================================================================

  @Override
  public SimpleThreadFactory clone()
  {
    // Object.clone copies fields shallowly, so a clone shares the AtomicInteger and its threads
    // continue the same number sequence.
    try { return (SimpleThreadFactory) super.clone(); }
    catch (java.lang.CloneNotSupportedException cnse)
    { throw new RuntimeException(cnse); }
  }
  
  //=========================================================================
  // METHODS
  //=========================================================================

  public void setThreadGroup(final ThreadGroup group)
  {
    _group = group;
  }

  public ThreadGroup getThreadGroup()
  {
    return _group;
  }

  public void setStackSize(final long size)
  {
    // Zero is accepted and is the default.
    if (size < 0) throw new IllegalArgumentException("Invalid stack size: "+size);
    _stack_size = size;
  }

  public long getStackSize()
  {
    return _stack_size;
  }

  public void setDaemon(final Boolean daemon)
  {
    _daemon = daemon;
  }

  public Boolean getDaemon()
  {
    return _daemon;
  }

  public void setPriority(final int priority)
  {
    _priority = priority;
  }

  public int getPriority()
  {
    return _priority;
  }

  public void setThreadNamePrefix(final String prefix)
  {
    if (prefix == null) throw new NullPointerException();
    _thread_name_prefix = prefix;
  }

  //=========================================================================
  // FIELDS
  //=========================================================================
  
  private volatile ThreadGroup _group = null;
  private volatile long _stack_size = 0;
  private volatile Boolean _daemon = null;
  private volatile int _priority = 0;
  private volatile String _thread_name_prefix = "Thread ";
  private final AtomicInteger _thread_number = new AtomicInteger();  
}
