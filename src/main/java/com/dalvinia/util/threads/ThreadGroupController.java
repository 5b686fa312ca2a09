package com.dalvinia.util.threads;

import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Controller can be used to terminate several threads. This can be considered a simple thread pool.
 *
 */
public class ThreadGroupController implements Finishable {

    /**
     * Constructor.
     *
     * @param name - name of the controller
     */
    public ThreadGroupController(String name) {
        this(ThreadUtils.getWpiUtilsGroup(), name);
    }

    /**
     * Constructor.
     *
     * @param parent - parent thread group.
     * @param name   - name of the controller
     */
    public ThreadGroupController(ThreadGroup parent, String name) {
        // Every thread this controller manages must be started in _threads, since stop() only sees
        // threads it can enumerate from this group.
        _threads = new ThreadGroup(parent, name);
    }

    /**
     * Set true if controller should send an interrupt to each thread to help it wakeup and call stopping to see
     * if it needs to stop.
     */
    public void setWakeupWithInterrupt(boolean w) {
        _wakeup_with_interrupt = w;
    }

    /**
     * Adds an object whose monitor is notified (via notifyAll) when the threads are woken up.
     */
    public boolean addNotifyOnWakeup(Object listener) {
        // Rejected here because wakeupThreads synchronizes on each listener, and a null entry
        // would fail there instead.
        if (listener == null) {
            throw new NullPointerException();
        }
        // Returns false for a listener already added, since the set holds each object once.
        return _notify_on_wakeup.add(listener);
    }

    /**
     * Removes listener so it will not be notified on thread wake up.
     */
    public boolean removeNotifyOnWakeup(Object listener) {
        return _notify_on_wakeup.remove(listener);
    }

    /**
     * Wake up all threads in the group.
     */
    @SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter"})
    protected void wakeupThreads() {
        if (_wakeup_with_interrupt) {
            interruptThreads();
        }

        // now notify all
        for (Object listener : _notify_on_wakeup) {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (listener) {
                // notifyAll requires the monitor to be held, hence the synchronized block. The
                // copy-on-write set lets listeners be added or removed while this loop runs.
                listener.notifyAll();
            }
        }
    }

    /**
     * Interrupts every thread in the group and in its subgroups.
     */
    protected void interruptThreads() {
        _threads.interrupt();
    }

    /**
     * Initiate stopping of this controller and all threads in this group.
     */
    public void initiateStop() {
        if (!_stopped) {
            // The flag is volatile, so workers polling isStopped see it without locking. Only the
            // first call wakes the threads.
            _stopped = true;
            wakeupThreads();
        }
    }

    @Override
    public boolean finish(long timeout, TimeUnit unit) throws InterruptedException {
        // Sub-millisecond timeouts round down to 0, so 500 microseconds reports any live thread at
        // once. Very large values saturate at Long.MAX_VALUE.
        return stop(unit.toMillis(timeout));
    }

    public boolean finish(Duration duration) throws InterruptedException {
        return stop(duration.toMilliSeconds());
    }

    /**
     * Stops this controller and all threads it holds.
     *
     * @param timeout - number milliseconds to wait for all threads to join. After that the stuck threads are logged.
     * @return true if all threads joined within specified timeout.
     * @throws InterruptedException if current thread was interrupted while it were waiting for stopped threads to join
     */
    public boolean stop(final long timeout) throws InterruptedException {

        // True when the caller runs in this group or one below it. Joining would then wait on the
        // calling thread itself.
        if (_threads.parentOf(Thread.currentThread().getThreadGroup())) {
            throw new RuntimeException("Cannot stop controller from child thread");
        }

        initiateStop();

        // One budget is shared by all joins. With 1000 ms and a first join that takes 300 ms, the
        // remaining joins get 700 ms in total.
        long time_to_wait = timeout;
        Thread ts[] = new Thread[50];
        int count = 0;
        StringBuilder error = null;
        // Joins the enumerated threads from last to first, then enumerates again, so threads
        // started meanwhile or beyond the 50 slots are also waited for. The loop ends when
        // enumeration finds none or the budget runs out.
        while (true) {
            if (count-- > 0) {
                // join(0) would wait forever, so an exhausted budget goes to the report instead.
                if (time_to_wait > 0) {
                    long start_wait = System.currentTimeMillis();
                    ts[count].join(time_to_wait);
                    time_to_wait -= (System.currentTimeMillis() - start_wait);
                    continue;
                }
                error = new StringBuilder(5000);
                error.append("ThreadGroupController.stop() - group ").append(_threads).
                        append(" appears unresponsive:\n");
                int ac = _threads.activeCount();
                // Grown so the report lists every active thread, not only the first 50.
                if (ac > ts.length) {
                    ts = new Thread[ac];
                }

                int tns = _threads.enumerate(ts, true);
                while (tns-- > 0) {
                    error.append(ts[tns]).append(" stuck at\n").append(ThreadUtils.printStackTrace(ts[tns].getStackTrace()));
                }
            } else {
                // re-enumerate the threads that are still alive in the group
                count = _threads.enumerate(ts, true);
                if (count > 0) {
                    continue;
                }
            }
            break;
        }

        if (error != null) {
            // Threads are still alive, so destroy() is not called. A daemon group is destroyed
            // automatically once its last thread ends.
            _threads.setDaemon(true);
            Debug.log.out(error.toString());
        } else {
            // Reached only after enumeration found no live threads.
            if (!_threads.isDestroyed()) {
                _threads.destroy();
            }
        }

        return error == null;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!_threads.isDestroyed()) {
            _threads.destroy();
        }

        super.finalize();
    }

    /**
     * Returns true if controller was stopped.
     * Threads associated with controller should query their groups and terminate when group is stopped.
     * For example:
     * <pre>
     * public void run() {
     *      while(true) {
     *          blah-blah-blah do some work - BUT do not block
     *
     *          // group was stopped - exit
     *         if(_group.isStopped()) { // if sleep or blocking I/O we throw InterruptedException
     *             // close all sockets, close any open resources
     *              break;
     *         }
     *      }
     * </pre>
     *
     * @return true if stopping was initiated
     */
    public final boolean isStopped() {
        return _stopped;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private volatile boolean _stopped = false;

    public final ThreadGroup _threads;

    private volatile boolean _wakeup_with_interrupt = false;

    private final Set<Object> _notify_on_wakeup = new CopyOnWriteArraySet<Object>();

}
