package com.dalvinia.net.http;

/**
 * A note of where the replay of the current thread stands (e.g. the actor and transaction that
 * run), so that {@link UserState} can record where each user variable was set.
 */
public final class ReplayVariableTraceContext {

	private ReplayVariableTraceContext() {
	}

	/** @return the note of the current thread, or null when none is set. */
	public static String current() {
		return CURRENT.get();
	}

	/** Set the note of the current thread; null removes it. */
	public static void set(String where) {
		if (where == null)
			CURRENT.remove();
		else
			CURRENT.set(where);
	}

	private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();
}
