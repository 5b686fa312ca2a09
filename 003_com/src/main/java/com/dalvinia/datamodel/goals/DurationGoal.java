/*
 * Serializable base for goals that hold a maximum duration in milliseconds, fixed at construction
 * and read through getMaxDuration.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;

public abstract class DurationGoal implements Serializable
{
	private int _max_duration_ms = 0;

	protected DurationGoal(int max_duration_ms)
	{
		_max_duration_ms = max_duration_ms;
	}

	public int getMaxDuration()
	{
		return _max_duration_ms;
	}

	static final long serialVersionUID = 7367760253487416006L;
}
