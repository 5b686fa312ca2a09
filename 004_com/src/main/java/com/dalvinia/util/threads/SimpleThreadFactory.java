/*
 * Creates threads from settings held in volatile fields. Each newThread call reads them at that
 * moment, so a change affects only threads made later. Names are the prefix plus a running
 * counter, and a clone shares that counter with its source.
 */
package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleThreadFactory implements Cloneable, ThreadFactory
{
    @Override
    public Thread newThread(Runnable r)
    {
        // The counter is incremented before use, so with the default prefix the first thread is
        // named "Thread 1". A stack size of 0 lets the JVM pick its own.
        final Thread thread = new Thread(_group, r, _thread_name_prefix + _thread_number.incrementAndGet(), _stack_size);
        // The volatile value is read once into a local so the null check and the use see the same
        // value.
        final Boolean daemon = this._daemon;
        if (daemon != null)
            thread.setDaemon(daemon);
        final int priority = this._priority;
        // The default priority of 0 lies outside 1..10, so by default the thread keeps the
        // priority it inherited.
        if (Thread.MIN_PRIORITY <= priority && priority <= Thread.MAX_PRIORITY)
            thread.setPriority(priority);
        return thread;
    }
    
    /**
     * Returns a clone of the Thread Factory
     */
    @Override
    public SimpleThreadFactory clone()
    {
        try
        {
            // The copy is shallow, so the clone shares the same AtomicInteger and both number
            // their threads from one sequence.
            return (SimpleThreadFactory) super.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            // Is a CloneNotSupportedException really possible?
            throw new RuntimeException(cnse);
        }
    }

    public void setThreadGroup(ThreadGroup group)
    {
        this._group = group;
    }

    public ThreadGroup getThreadGroup()
    {
        return _group;
    }

    public void setStackSize(long size)
    {
        // Zero passes this check and means no requested stack size.
        if (size < 0)
            throw new IllegalArgumentException("Invalid stack size: " + size);
        this._stack_size = size;
    }

    public long getStackSize()
    {
        return _stack_size;
    }

    /**
     * Null leaves the daemon flag as inherited from the creating thread.
     */
    public void setDaemon(Boolean daemon)
    {
        this._daemon = daemon;
    }

    public Boolean getDaemon()
    {
        return _daemon;
    }

    public void setPriority(int priority)
    {
        this._priority = priority;
    }

    public int getPriority()
    {
        return _priority;
    }
    
    public void setThreadNamePrefix(String prefix)
    {
        if (prefix == null)
            throw new NullPointerException();
        _thread_name_prefix = prefix;
    }
    
    // Configurable data
    private volatile ThreadGroup _group = null;
    private volatile long _stack_size = 0;
    private volatile Boolean _daemon = null;
    private volatile int _priority = 0;
    private volatile String _thread_name_prefix = "Thread ";
    
    // Atomic variable used in naming new threads
    private final AtomicInteger _thread_number = new AtomicInteger();
}
