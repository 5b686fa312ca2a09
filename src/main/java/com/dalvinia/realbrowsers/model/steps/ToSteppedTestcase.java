package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/**
 * Anything that refers to a stepped testcase; its step is the testcase's root step.
 */
public interface ToSteppedTestcase extends ToStep
{
	public SteppedTestcase toSteppedTestcase();
}
