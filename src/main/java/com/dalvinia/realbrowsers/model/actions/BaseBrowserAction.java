/*
 * Abstract base for browser actions that supplies an empty preparation phase, so subclasses need
 * to implement only performAction unless they override it.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

public abstract class BaseBrowserAction implements BrowserAction
{
	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
		// Do nothing
	}
	private static final long serialVersionUID = 8388714000070204176L;
}
