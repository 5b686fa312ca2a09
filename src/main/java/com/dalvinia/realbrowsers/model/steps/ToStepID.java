package com.dalvinia.realbrowsers.model.steps;

/**
 * Anything that refers to a step by its {@link StepID}.
 */
public interface ToStepID
{
	/**
	 * @return the id of the referenced step
	 */
	public StepID toStepID();
}
