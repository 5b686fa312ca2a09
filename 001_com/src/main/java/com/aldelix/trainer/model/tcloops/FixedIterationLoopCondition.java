/*
 * Lets a loop body run a fixed number of times, counting completed repeats and ignoring user state
 * and data sources. Equality and hashing rest only on the repeat count.
 */
package com.aldelix.trainer.model.tcloops;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A loop exit condition that has a fixed number of repeats.
 */
public final class FixedIterationLoopCondition implements LoopExitCondition, Serializable
{
	public FixedIterationLoopCondition(int iterations)
	{
		// Rejecting zero or negative counts means the first check, with no repeats done, always
		// enters the loop.
		if (iterations <= 0)
		{
			throw new IllegalArgumentException("Iterations: " + iterations);
		}
		
		_iterations = iterations;
	}

	
	public Set<DataSource<Http>> getDependencies()
	{
		return Collections.emptySet();
	}


	public int getLoopIterations()
	{
			return _iterations;
	}


	public boolean shouldEnterLoop(UserState state, int repeats_completed)
	{
		// With 3 iterations, entry is allowed after 0, 1 and 2 completed repeats and refused after
		// 3.
		return repeats_completed < _iterations;
	}


	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (!(obj instanceof FixedIterationLoopCondition))
		{
			return false;
		}
		else
		{
			return _iterations == ((FixedIterationLoopCondition) obj)._iterations;
		}
	}
	
	public int hashCode()
	{
		// Equal instances share class and count, so their hashes agree.
		return getClass().hashCode() + _iterations;
	}
	

	/**
	 * Number of times to repeat the loop body; always positive.
	 */
	private final int _iterations;
	
	private static final long serialVersionUID = 1L;
}
