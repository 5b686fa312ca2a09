/*
 * Base for duration goals. It holds a maximum duration in milliseconds, fixed once by the subclass
 * constructor, and reports a real goal unless a subclass overrides isNoOp.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * User-imposed performance goals.
 */
public abstract class DurationGoal implements Serializable {
	private static final long serialVersionUID = 7367760253487416006L;

	public int getMaxDuration() {
		return _max_duration_ms;
	}

	protected DurationGoal(int max_duration_ms) {
		_max_duration_ms = max_duration_ms;
	}

	public boolean isNoOp() {
		return false;
	}

	/**
	 * Final, so changing the limit means building a new goal object.
	 */
	private final int _max_duration_ms;
}
