package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;

/**
 * Base class for all algorithms that can determine percentage complete for any test scenario.
 * 
 */
public abstract class TestCompletionMonitor {

	/**
	 * Retrieve percentage complete at time of polling.
	 * <P>
	 * This method may be called frequently so it must be fast.
	 * 
	 * @return Percent complete as an integer, 0 means no progress and 100 or more means complete.
	 */
	public abstract int pollPercentComplete();
	
	/**
	 * Determine if test has finished.
	 * <P>
	 * This method may be called frequently so it must be fast. Subclasses can override this method
	 * if more complex logic is required than simply running <code>pollPercentComplete()</code> and
	 * checking if the result was at least 100.
	 * 
	 * @return <code>true</code> if monitor is satisfied that test has completed.
	 */
	public boolean isComplete() {
		// The threshold is inclusive, so exactly 100 counts as finished. Overrides should agree
		// with their own pollPercentComplete().
		if( pollPercentComplete() >= 100) return true;
		else return false;
	}
	
    /**
     * Retrieve configurable definition that corresponds to this monitor.
     * 
     * @return Valid reference or <code>null</code>.
     */
    public abstract TestDurationConfiguration getSource();

}
