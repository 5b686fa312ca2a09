package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

/**
 * Records the timing and outcome of one step execution. Calls come in the order startLocator,
 * startAction, finishAction (or finishWithFailure and recordError), then always finishStep.
 */
public interface StepMetricRecorder
{
	/** The step starts to locate its elements (again after a stale reference). */
	public void startLocator();

	/** The step's action starts. */
	public void startAction();

	/** The step's action completed. */
	public void finishAction();

	/** The step is retried because an element reference went stale. */
	public void executeStaleReferenceRetry();

	/** The step execution is over, whatever its outcome. */
	public void finishStep();

	/** The step failed. */
	public void finishWithFailure();

	/** Records the failure of the step as an error. */
	public void recordError(TestcaseFailure failure);
}
