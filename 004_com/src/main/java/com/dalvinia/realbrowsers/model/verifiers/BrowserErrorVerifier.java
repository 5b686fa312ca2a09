/*
 * Verifier whose verify returns true for every context without throwing, paired with a fixed text
 * describing the failure.
 */
package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public class BrowserErrorVerifier implements Verifier {

	@Override
	public boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
		return true;
	}

	@Override
	public String getFailureDescription() {
		return "Unexpected browser error";
	}

}
