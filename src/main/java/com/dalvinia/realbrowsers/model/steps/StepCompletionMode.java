package com.dalvinia.realbrowsers.model.steps;

/**
 * How a step finishes before the next step runs.
 */
public enum StepCompletionMode
{
	/** The step is complete as soon as its action returns. */
	NONE,
	/** The step waits for a user-configured condition. */
	MANUAL,
	/** Obsolete automatic mode; converted to MANUAL when a step is loaded. */
	AUTO
}
