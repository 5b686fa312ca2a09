package com.dalvinia.util.threads;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.PrintWriter;

public abstract class ThreadUtils {

    /**
     * All utility threads should reside in this thread group.
     *
     * @return the Wpi utils thread group
     */
    static public ThreadGroup getWpiUtilsGroup() {
        // Created once at class load, under the root thread group.
        return _utils_group;
    }

    /**
     * Adds {@code handler} to be notified when any thread in all WpiUtils threads
     * throws uncaught exception.
     */
    static public void addUncaughtExceptionListener(Thread.UncaughtExceptionHandler handler) {
        _listener_target.addTarget(handler);
    }

    /**
     * Removes listener from receiving notifications on uncaught exceptions from threads.
     */
    static public void removeUncaughtExceptionListener(Thread.UncaughtExceptionHandler handler) {
        _listener_target.removeTarget(handler);
    }

    static public String printStackTrace(StackTraceElement[] sta) {
        StringBuilder error = new StringBuilder(512);
        for (StackTraceElement e : sta) {
            // Writes one "\tat frame" line per element; an empty array gives "".
            error.append("\tat ").append(e).append('\n');
        }
        return error.toString();
    }

    /**
     * Same line format as above, but written to out with each line indented by BaseLogger.tabOut
     * for level.
     */
    static public void printStackTrace(StackTraceElement[] ste, int level, PrintWriter out) {

        for (StackTraceElement e : ste) {
            BaseLogger.tabOut(level, out);
            out.print("at ");
            out.println(e);
        }
    }

    /**
     * Returns current thread's stack trace, without its first three elements.
     *
     * @return the formatted stack trace
     */
    static public String printCurrentStackTrace() {

        StackTraceElement ste[] = Thread.currentThread().getStackTrace();
        // skip the first 3 records
        StackTraceElement new_ste[] = new StackTraceElement[ste.length - 3];
        System.arraycopy(ste, 3, new_ste, 0, new_ste.length);
        return printStackTrace(new_ste);
    }

    ////////////////////////////////////////////////////////////////

    static final MethodDispatcher _listener_target = new ConcurrentMethodDispatcher(Thread.UncaughtExceptionHandler.class);

    private static final ThreadGroup _utils_group;

    static {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        // find system / main thread groups
        try {
            // Climbs to the root group so utility threads do not sit under whichever group first
            // loaded this class. A SecurityException stops the climb at the last group reached.
            for (ThreadGroup psg; (psg = tg.getParent()) != null; ) {
                tg = psg;
            }
        } catch (SecurityException ignore) {
        }

        ThreadGroup ug = new ThreadGroup(tg, "Wpi Utils Threads") {
            public void uncaughtException(Thread t, Throwable e) {
                // ThreadDeath is not logged, but listeners are still told about it.
                if (!(e instanceof ThreadDeath)) {
                    Debug.log.out("Uncaught exception on thread " + t, e);
                }
                _listeners.uncaughtException(t, e);
            }
            
            // _listener_target is declared above the static block, so it is already set when this
            // initializer runs.
            private final Thread.UncaughtExceptionHandler _listeners = (Thread.UncaughtExceptionHandler) MethodDispatcher.getImplementation(_listener_target);
        };
        // ThreadGroup caps this value at the parent's maximum.
        ug.setMaxPriority(Thread.MAX_PRIORITY);
        _utils_group = ug;
    }

}
