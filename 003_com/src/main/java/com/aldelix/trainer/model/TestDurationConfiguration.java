/*
 * Declares how a load test decides it has finished: it can be cloned, it starts a completion
 * monitor for a controller, and it estimates the run's duration from a load profile.
 */
package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Defines the test termination condition
 */
public interface TestDurationConfiguration extends Serializable {
	public Object clone() throws CloneNotSupportedException;
	
	public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller);	

	public Duration getEstimatedDuration(LoadProfile profile);
}
