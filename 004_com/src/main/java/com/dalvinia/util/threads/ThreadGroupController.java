package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * A class which controls groups of threads.  Optionally can send interrupts to wakeup threads
 * if finish is called.
 */
public class ThreadGroupController implements Finishable
{
    /**
     * Creates a ThreadGroup to put thread's in
     * @param parent
     * @param name
     */
    public ThreadGroupController(ThreadGroup parent, String name)
    {
        // A thread must be created in this group for this controller to stop it.
        _threads = new ThreadGroup(parent, name);
    }

    /**
     * If true, controller shutdowns will wake-up sleeping threads by interrupting them.  Default is false.
     * Registered notification objects will always receive notifications.
     * 
     * @param interrupt
     */
    public void setWakeupWithInterrupt(boolean interrupt)
    {
        _wakeup_with_interrupt = interrupt;
    }
    
    /**
     * Adds an object whose monitor is notified (via notifyAll) when the threads are woken up.
     */
    public boolean addNotifyOnWakeup(Object lock)
    {
        if (lock == null)
            throw new NullPointerException();
        return _notify_on_wakeup.add(lock);
    }

    public boolean removeNotifyOnWakeup(Object lock)
    {
        return _notify_on_wakeup.remove(lock);
    }
    
    /**
     * Sends wakeup signals to all child threads: interrupts them if enabled, and notifies all
     * registered notification objects.
     */
    protected void wakeupThreads()
    {
        // ThreadGroup.interrupt also reaches threads in subgroups.
        if (_wakeup_with_interrupt)
        {
            interruptThreads();
        }
        // Copy-on-write iteration sees a snapshot, so registrations that change during wakeup
        // cannot break the loop.
        for (Object lock : _notify_on_wakeup)
        {
            // javadoc for Object.notifyAll requires a lock to be held
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }
    
    protected void interruptThreads()
    {
        _threads.interrupt();
    }

    public void initiateStop()
    {
        // Only the first call wakes the threads.
        if (! _stopped)
        {
            _stopped = true;
            wakeupThreads();
        }
    }

    @Override
    public boolean finish(long time, TimeUnit unit) throws InterruptedException
    {
        // The timeout is converted to whole milliseconds. A sub-millisecond timeout becomes 0, and
        // any thread still running is reported without waiting.
        return stop(unit.toMillis(time));
    }

    public boolean finish(Duration timeout) throws InterruptedException
    {
        return stop(timeout.toMilliSeconds());
    }

    /**
     * Call when threads should be stopped.  Wakes up the child threads and attempts
     * to wait for completion.
     * 
     * @return false if termination timed out
     */
    public boolean stop(long timeout_ms) throws InterruptedException
    {
        // in case the current thread is a member of this thread context
        if (_threads.parentOf(Thread.currentThread().getThreadGroup()))
            throw new RuntimeException("Cannot stop controller from child thread");
        // A member thread is refused above because it would wait for itself to finish.
        initiateStop();
        
        int threadcount = 0;
        // The array has 50 slots per pass. enumerate drops the rest, and later passes pick them
        // up.
        Thread[] threads = new Thread[50];
        StringBuilder stuckmessage = null;
        // Wait for threads to complete
        for (;;)
        {
            // Joins the enumerated threads from last to first, then enumerates again to catch
            // threads started meanwhile. The timeout is tested before each join because join(0)
            // waits forever.
            if (threadcount-- > 0)
            {
                // If the timeout expired, generate thread stack trace report and give up waiting
                if (timeout_ms <= 0)
                {
                    stuckmessage = new StringBuilder(5000);
                    stuckmessage.append("ThreadGroupController.stop() - group ").append(_threads).append(" appears unresponsive:\n");
                    int activethreads = _threads.activeCount();
                    // Resized so the report lists every active thread.
                    if (activethreads > threads.length)
                        threads = new Thread[activethreads];
                    threadcount = _threads.enumerate(threads, true);
                    while (threadcount-- > 0)
                    {
                        stuckmessage.append(threads[threadcount]).append(" stuck at\n");
                        stuckmessage.append(ThreadUtils.printStackTrace(threads[threadcount].getStackTrace()));
                    }
                    break;
                }
                final long time = System.currentTimeMillis();
                threads[threadcount].join(timeout_ms);
                // Elapsed time comes off the budget. A 5000 ms budget with a join returning after
                // 1200 ms leaves 3800 ms.
                timeout_ms -= System.currentTimeMillis() - time;
            }
            else
            {
                // Query for more running threads
                threadcount = _threads.enumerate(threads, true);
                // If no threads left, break out of the loop so that we can destroy the ThreadGroup
                if (threadcount <= 0)
                    break;
            }
        }
        // If threads are stuck, mark the group as daemon so it is destroyed once its last thread finishes
        if (stuckmessage != null)
        {
            _threads.setDaemon(true);
            Debug.log.out(stuckmessage.toString());
        }
        else if (! _threads.isDestroyed()) // Destroy the thread group to prevent resource leak
            _threads.destroy();
        // True only when every thread ended within the timeout and the group was destroyed.
        return (stuckmessage == null);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Destroy the thread group if it has not been destroyed yet
        if (! _threads.isDestroyed())
            _threads.destroy();
        super.finalize();
    }
    
    public final boolean isStopped()
    {
        return _stopped;
    }
    
    public final ThreadGroup _threads;
    /**
     * Remains true once set to true.
     */
    private volatile boolean _stopped = false;
    private volatile boolean _wakeup_with_interrupt = false;
    private final Set<Object> _notify_on_wakeup = new CopyOnWriteArraySet<Object>();
}
