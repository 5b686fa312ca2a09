package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

/**
 * A condition evaluated against the browser during replay. The result may be inverted.
 */
public interface Condition extends Serializable
{
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException;

	public boolean isInverted();

	public void setInverted(boolean inverted);

	public String getDescription();
}
