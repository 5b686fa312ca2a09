package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * TestDurationConfiguration provides methods for estimating the duration of a load test 
 * as well as starting the completion monitor for a load test.
 */
public interface TestDurationConfiguration extends Serializable
{
	/**
	 * Declared public so callers can copy through the interface. Object.clone() is protected.
	 */
	public Object clone();

	/**
	 * Get the estimated duration of the given load profile.
	 * 
	 * @return the estimated test duration
	 */
	Duration getEstimatedDuration(LoadProfile _profile);
	/**
	 * Get the maximum duration for unattended tests of the given load profile.
	 */
	Duration getMaximumDurationForUnattendedTests(LoadProfile _profile);
	
	/**
	 * Create and start the completion monitor for the test run by the given
	 * controller.
	 */
	TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller);
}
