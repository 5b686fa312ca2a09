package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.steps.Step;

/**
 * A step starts to run.
 */
public class BrowserTestcaseStepStartEvent extends BrowserTestcaseStepEvent
{
	public BrowserTestcaseStepStartEvent(Step step)
	{
		super(BrowserTestcaseStepEventType.Start, step);
	}

	private static final long serialVersionUID = -3408950270924862217L;
}
