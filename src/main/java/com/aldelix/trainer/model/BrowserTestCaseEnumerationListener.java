package com.aldelix.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/** Interface that must be implemented by listeners for browser transaction case details. */
public interface BrowserTestCaseEnumerationListener {

	/** Invoked for a browser transaction case. */
	public void browserTestCase(SteppedTestcase testCase);

	/** Invoked for a step of a browser transaction case. */
	public void browserStep(BrowserStepFacade step);

}
