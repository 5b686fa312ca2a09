package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Checks the state of the browser during replay.
 */
public interface Verifier
{
	/**
	 * @return whether the browser is in the expected state
	 */
	public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure;

	/**
	 * @return the text reported when the verification fails
	 */
	public String getFailureDescription();
}
