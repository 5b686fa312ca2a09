package com.dalvinia.servers;

/**
 * Volatile-field holder for the {@link CloudWatchMonitorService}.
 *
 * The pattern (set / get / notifyAll-on-set / awaitImpl) keeps the
 * activation → get producer / consumer race bounded by a single wait.
 */
public final class CloudWatchMonitorServiceHolder
{
    /**
     * All access goes through synchronized static methods, which lock the same class object used
     * for wait and notifyAll.
     */
    private static volatile CloudWatchMonitorService _impl;

    private CloudWatchMonitorServiceHolder() { /* static-only */ }

    /** Installs the SPI implementation and wakes any waiters. */
    public static synchronized void set(CloudWatchMonitorService impl)
    {
        _impl = impl;
        // Wakes every thread blocked in awaitImpl so each one rechecks _impl.
        CloudWatchMonitorServiceHolder.class.notifyAll();
    }

    /** Returns null before set(). */
    public static synchronized CloudWatchMonitorService get()
    {
        return _impl;
    }

    /**
     * Waits up to timeoutMillis for the SPI implementation to appear.
     *
     * @return the SPI implementation once installed, or {@code null} if
     *         the timeout elapsed without one being installed.
     * @throws InterruptedException if the caller's thread is interrupted
     *         while waiting; the caller decides whether to re-set the
     *         interrupt status.
     */
    public static synchronized CloudWatchMonitorService awaitImpl(long timeoutMillis)
        throws InterruptedException
    {
        // A fixed deadline keeps repeated wakeups from stretching the total wait. With a 2000 ms
        // timeout and a wakeup at 500 ms, the next wait is about 1500 ms.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (_impl == null)
        {
            long remaining = deadline - System.currentTimeMillis();
            // Returning here also avoids wait(0), which would block with no limit. A zero or
            // negative timeout returns null immediately unless an implementation is already set.
            if (remaining <= 0) return null;
            CloudWatchMonitorServiceHolder.class.wait(remaining);
        }
        return _impl;
    }
}
