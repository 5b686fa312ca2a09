/*
 * Supplies two fixed conditions that ignore the context. TRUE always evaluates true and FALSE
 * always false, and each describes itself by its constant name.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

public enum ConstantCondition implements Condition, Serializable
{
	TRUE,
	FALSE;

	@Override
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException
	{
		return new ConditionEvaluationResult(this == TRUE, getDescription());
	}

	/**
	 * @return boolean - whether this is the FALSE constant.
	 */
	@Override
	public boolean isInverted()
	{
		return this == FALSE;
	}

	@Override
	public void setInverted(boolean inverted)
	{
		// Inversion is fixed by which constant is used, so it cannot be changed afterwards.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDescription()
	{
		return toString();
	}
}
