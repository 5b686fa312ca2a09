/*
 * A Rhino context that aborts a script by throwing Error once the milliseconds since the context
 * was built exceed DEFAULT_DURATION.
 */
package com.dalvinia.javascript;

import com.aldelix.util.DateUtil;

import org.mozilla.javascript.Context;

public class TimeLimitedExecutionContext extends Context {
	
	@Override
	protected void observeInstructionCount(int instructionCount) {
		super.observeInstructionCount(instructionCount);
		long running_for = System.currentTimeMillis() - _started;
		if (running_for > DEFAULT_DURATION) {
			throw new Error("Script execution took too long. Terminated after " + DateUtil.toSimpleSecondsString(running_for) + ".");
		}
	}
	
	/**
	 * Set once when the context object is created, so the limit covers the context's whole life.
	 */
	private long _started = System.currentTimeMillis();
	public static long DEFAULT_DURATION = 10000;
}
