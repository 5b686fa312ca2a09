package com.dalvinia.realbrowsers.model.conditions;

/**
 * Value object to Store the result of a Condition evaluation.
 * This class exists simply to bundle up the state (boolean) and
 * the description.
 *
 */
public class ConditionEvaluationResult 
{	
	/**
	 * 
	 * @param state The boolean state of this condition result as to whether it is true or false.
	 *        Note that this is not for whether or not this result should be considered inverted,
	 *        but only whether this result is, or is not "true" (or "going to succeed" or "is found"
	 *        or any synonym of the actual thing being returned).
	 * @param description Force creation with description. All conditions must have some means
	 *        to describe themselves, therefore having it in the constructor is a useful way to
	 *        enforce the results to always be describable.
	 */
	public ConditionEvaluationResult(boolean state, String description)
	{
		// Both values are fixed here, and there are no setters. Inversion is applied by building a
		// new result, as ElementCondition.evaluate does.
		_state = state;
		_description = description;
	}
	
	public boolean isTrue()
	{
		return _state;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * User-friendly description of the state.
	 */
	private String _description;
	
	/**
	 * The TRUE or FALSE state of the condition.
	 */
	private boolean _state;
}
