package com.dalvinia.util.threads;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.PrintWriter;

public abstract class ThreadUtils {

	private static final ThreadGroup utils_group;

	/*
	 * This is our multicasting wrapper for the monitoring UncaughtExceptionListeners.
	 */
	static final MethodDispatcher _listener_target = new ConcurrentMethodDispatcher(
			Thread.UncaughtExceptionHandler.class);

	static {
		ThreadGroup _super = Thread.currentThread().getThreadGroup();
		try {
			// Climb to the root group so the utility group hangs off the top of the hierarchy; if
			// a SecurityException stops the climb, the highest ancestor reached is used.
			for (ThreadGroup next; (next = _super.getParent()) != null; _super = next)
				;
		} catch (SecurityException ignore) {
			// ignore - if we can not iterate all way back
			// we will use any ancestor group we were able to get
		}

		// Every uncaught exception on a thread in this group is logged, then handed to the
		// registered listeners.
		ThreadGroup utilsGroup = new ThreadGroup(_super, "Wpi Utils Threads") {

			// Listeners are reached through _listener_target, so ones added after this group
			// exists still receive events.
			private final Thread.UncaughtExceptionHandler _listeners = (Thread.UncaughtExceptionHandler) MethodDispatcher
					.getImplementation(_listener_target);

			public void uncaughtException(Thread t, Throwable e) {
				// ThreadDeath is how Thread.stop ends a thread, so it is not logged but is still
				// passed to listeners.
				if (!(e instanceof ThreadDeath)) {
					Debug.log.out("Uncaught exception on thread " + t, e);
				}
				_listeners.uncaughtException(t, e);
			}
		};
		// This asks for 5 + 5 = 10, the highest priority; setMaxPriority still caps it at the
		// parent group's maximum.
		utilsGroup.setMaxPriority(Thread.NORM_PRIORITY + 5);
		utils_group = utilsGroup;
	}

	/**
	 * Returns the thread group used for utility threads.
	 */
	public static ThreadGroup getWpiUtilsGroup() {
		return utils_group;
	}

	/**
	 * Adds a listener to this ThreadGroup to be called any time a thread is terminated by an exception not caught
	 * in its run method.
	 */
	public static void addUncaughtExceptionListener(Thread.UncaughtExceptionHandler eventListener) {
		// Listeners added here are called by the utility group's handler for every uncaught
		// exception.
		_listener_target.addTarget(eventListener);
	}

	/**
	 * Removes a listener added to this ThreadGroup with <code>addUncaughtExceptionListener</code>.
	 */
	public static void removeUncaughtExceptionListener(Thread.UncaughtExceptionHandler eventListener) {
		_listener_target.removeTarget(eventListener);
	}

	/**
	 * Utility to format the given stack trace
	 */
	public static String printStackTrace(StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder(512);
		for (StackTraceElement element : elements) {
			// Each frame goes on its own tab-indented line, the layout Throwable.printStackTrace
			// uses.
			sb.append("\tat ").append(element).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Utility to print the given stack trace
	 */
	public static void printStackTrace(StackTraceElement[] elements, int tabs, PrintWriter fw) {
		for (StackTraceElement element : elements) {
			BaseLogger.tabOut(tabs, fw);
			fw.print("at ");
			fw.println(element);
		}
	}
	
	/**
	 * Utility to print current stack trace
	 */
	public static String printCurrentStackTrace() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// skip the first three frames
		StackTraceElement[] trimmedElements = new StackTraceElement[elements.length - 3];
		System.arraycopy(elements, 3, trimmedElements, 0, trimmedElements.length);
		return printStackTrace(trimmedElements);
	}
	
}
