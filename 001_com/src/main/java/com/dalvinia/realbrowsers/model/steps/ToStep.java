package com.dalvinia.realbrowsers.model.steps;

/**
 * Anything that refers to a step and can resolve it.
 */
public interface ToStep extends ToStepID
{
	/**
	 * @return the referenced step
	 */
	public Step toStep();
}
