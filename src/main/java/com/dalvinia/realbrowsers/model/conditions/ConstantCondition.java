/*
 * Supplies two fixed conditions whose evaluation ignores the execution context: TRUE always passes
 * and FALSE always fails, and each is described by its enum name.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

public enum ConstantCondition implements Condition, Serializable
{
	TRUE,
	FALSE;
//===========================================================================================	
	@Override
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException
	{
		return new ConditionEvaluationResult(this == TRUE, getDescription());
	}
//===========================================================================================	
	@Override
	public boolean isInverted()
	{
		// FALSE reports itself as inverted, so code that checks the flag reads it as a negated
		// TRUE.
		if (this == FALSE)
			return true;
		return false;		
	}
//===========================================================================================
	@Override
	public void setInverted(boolean inverted) 
	{
		// The two constants are fixed, so their inversion cannot be changed.
		throw new UnsupportedOperationException();		
	}
//===========================================================================================	
	@Override
	public String getDescription()
	{
		return toString();
	}	
}
