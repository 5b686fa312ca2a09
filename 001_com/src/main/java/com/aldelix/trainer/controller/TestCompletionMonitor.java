package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;

public abstract class TestCompletionMonitor
{
	/**
	 * <p>Based on the current state of the monitor, return an
	 * estimate as to the percentage of completion that the test
	 * has achieved so far.</p>
	 * 
	 * <p>This function is useful to provide an estimate for functions
	 * treating the results in a progess bar or other useful visual
	 * cue. </p>
	 * @return estimated percentage of completion.
	 */
	public abstract int pollPercentComplete();
	
	/**
	 * <p>If the current state of the loadtest is to be treated as 
	 * a fullstop outcome under the applicable test plan, this method
	 * shall return true.</p>
	 */
	public boolean isComplete()
	{
		// By default the test is complete once the estimate reaches 100. Subclasses with an exact
		// test override this.
		return pollPercentComplete() >= 100;
	}
	
	/**
	 * FinishUsersCompletionMonitor returns null here, so callers must allow for a missing
	 * configuration.
	 */
	public abstract TestDurationConfiguration getSource();
}
