package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.conditions.ConstantCondition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.modification_listeners.Selector;

/**
 * A condition that indicates whether a asynchronous step has completed or not.
 * 
 * Steps may be synchronous or asynchronous.  
 * Synchronous steps have no completion model (StepCompletionMode.NONE) 
 * because everything they do completes before the perform() method returns.
 * Asynchronous steps have some criteria to indicate whether they have completed yet.
 * 
 * Each asynchronously completing step will define a completion model.
 * This can act as a condition to indicate when the step is done.
 */
public class StepCompletionModel implements Condition
{
	private final StepCompletionMode _mode;
	private final Condition _condition;
	
	
	/**
	 * Private, so instances come only from manual() and none().
	 */
	private StepCompletionModel(StepCompletionMode mode, Condition condition)
	{
		_mode = mode;
		_condition = condition;
	}
	
	
	public StepCompletionMode getMode()
	{
		return _mode;
	}
	
	
	public Condition getCondition()
	{
		return _condition;
	}


	
	public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context)
		throws TestcaseFailure, InterruptedException
	{
		switch(_mode)
		{
		case NONE:
			// a completion model of none has no indicator of completion.
			// the step is assumed to be synchronous - its completion is instantaneous.
			return ConstantCondition.TRUE.evaluate(context);
			
		case MANUAL:
			// MANUAL with no condition counts as complete, the same as NONE.
			return _condition != null ? _condition.evaluate(context) : ConstantCondition.TRUE.evaluate(context);
			
		default:
			throw new UnsupportedOperationException("unreachable code");
		}
	}


	
	public boolean isInverted()
	{
		return false;
	}


	
	/**
	 * Always throws. A completion model is never inverted.
	 */
	public void setInverted(boolean inverted)
	{
		throw new UnsupportedOperationException();
	}


	
	public String getDescription()
	{
		// Falls back to the mode name when there is no condition, for example NONE.
		return _condition != null ? _condition.getDescription() : _mode.toString();
	}
	

	public static final Selector<StepCompletionModel,Condition> CONDITION =
			new Selector<StepCompletionModel,Condition>()
			{
				@Override
				public Condition get(StepCompletionModel owner)
				{
					// For MANUAL the inner condition is exposed. For NONE the model itself stands
					// as the condition.
					return owner._mode == StepCompletionMode.MANUAL ? owner.getCondition() : owner;
				}

				
				@Override
				public StepCompletionModel set(StepCompletionModel owner, Condition value)
				{
					// A plain value is wrapped as MANUAL. Setting a model replaces it whole.
					return (value instanceof StepCompletionModel ? (StepCompletionModel)value : manual(value));
				}
			};
			
			
	public static StepCompletionModel manual(Condition completion_condition)
	{
		return new StepCompletionModel(StepCompletionMode.MANUAL, completion_condition);
	}
	
	
	public static StepCompletionModel none()
	{
		return new StepCompletionModel(StepCompletionMode.NONE, null);
	}

	
	public String toString()
	{
		return "StepCompletionModel { _mode=" + _mode + "; _condition = " + _condition + "}"; 
	}
}
