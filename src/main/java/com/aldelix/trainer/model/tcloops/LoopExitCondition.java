package com.aldelix.trainer.model.tcloops;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * This is checked before each iteration to decide whether the loop body runs again. It also
 * reports the data sources that the check reads.
 */
public interface LoopExitCondition
{
	/**
	 * This method checks the loop exit condition to determine whether another
	 * iteration of the loop should be entered.
	 * 
	 * @param state Snapshot of the user's current state which may be used in
	 * evaluation.
	 * @param repeats_completed Number of iterations that have already been completed.
	 */
	public boolean shouldEnterLoop(UserState state, int repeats_completed)
			throws OutOfDataError;

	/**
	 * Return the set of dependencies, never null. Order does not matter and
	 * the set may be empty.
	 */
	public Set<DataSource<Http>> getDependencies();
}
