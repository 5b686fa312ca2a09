package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.StepState;

import java.util.HashMap;
import java.util.Map;

/**
 * The execution state inside one entered compound step: which child runs now, and the state of
 * each child gathered while it runs.
 */
public class StepContext
{
	/**
	 * Starts at the first child of the parent step, which must have one.
	 */
	public StepContext(SteppedTestcase testcase, CompoundStep parent_step)
	{
		_pointer = new StepPointer(testcase, parent_step);
	}

	public StepPointer getStepPointer()
	{
		return _pointer;
	}

	public CompoundStep getParentStep()
	{
		return _pointer.getParentStep();
	}

	/**
	 * The state is created on first use and kept by step id, so it survives edits of the step.
	 */
	public StepState getStepState(Step step)
	{
		StepState state = _step_states.get(step.toStepID());
		if (state == null)
		{
			state = new StepState();
			_step_states.put(step.toStepID(), state);
		}
		return state;
	}

	/**
	 * The step starts over with a fresh state the next time it is asked for.
	 */
	public void clearStepState(Step step)
	{
		_step_states.remove(step.toStepID());
	}

	private final StepPointer _pointer;
	private final Map<StepID, StepState> _step_states = new HashMap<StepID, StepState>();
}
