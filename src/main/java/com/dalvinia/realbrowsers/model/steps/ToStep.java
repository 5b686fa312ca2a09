package com.dalvinia.realbrowsers.model.steps;

import java.util.List;

/**
 * Anything that refers to a step and can resolve it.
 */
public interface ToStep extends ToStepID
{
	/**
	 * @return the referenced step
	 */
	public Step toStep();

	/**
	 * @return references to the child steps of the referenced step
	 */
	public List<? extends ToStep> getChildSteps();
}
