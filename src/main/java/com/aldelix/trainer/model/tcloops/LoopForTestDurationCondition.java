package com.aldelix.trainer.model.tcloops;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * An exit condition that always enters the loop again.
 * Only one instance is needed; deserialization resolves to it.
 */
public final class LoopForTestDurationCondition implements LoopExitCondition, Serializable
{
	/**
	 * This never ends the loop on its own.
	 */
	public boolean shouldEnterLoop(UserState state, int repeats_completed)
	{
		return true;
	}

	public Set<DataSource<Http>> getDependencies()
	{
		return Collections.emptySet();
	}

	
	/**
	 * Returning the shared instance keeps one object after deserialization. Without equals,
	 * identity is the only equality this class has.
	 */
	private Object readResolve()
	{
		return INSTANCE;
	}
	
	
	public static final LoopForTestDurationCondition INSTANCE = new LoopForTestDurationCondition();
	
	
	private static final long serialVersionUID = 1L;
}
