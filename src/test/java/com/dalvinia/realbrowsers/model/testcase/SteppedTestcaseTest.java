package com.dalvinia.realbrowsers.model.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepState;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Editing a stepped testcase the way the recorder and the editors do, and the testcase rules a
 * replay and a load test rest on.
 */
public class SteppedTestcaseTest
{
	private static Step step()
	{
		return new SingleActionStep(new DoNothingAction());
	}

	@Test
	public void measuredStepsArePagesWithGoals()
	{
		Step measured = step();
		Step plain = step();
		List<Step> steps = new ArrayList<Step>();
		steps.add(measured);
		steps.add(new CompoundStep(plain));
		SteppedTestcase testcase = new SteppedTestcase(steps, "tc");
		PageDurationGoal default_goal = testcase.getDefaultDurationGoal();

		assertEquals(0, testcase.getNumberPages());
		measured.setMetricsEnabled(true);
		assertEquals(1, testcase.getNumberPages());
		assertEquals(1, testcase.getNumberStats());

		// a measured step without a goal of its own, and anything that is no step, get the default
		assertEquals(default_goal, testcase.getDurationGoal(measured));
		assertEquals(default_goal, testcase.getDurationGoal("page"));
		PageDurationGoal own_goal = new PageDurationGoal(2000);
		measured.setDurationGoal(own_goal);
		assertSame(own_goal, testcase.getDurationGoal(measured));

		measured.setDuration(Long.valueOf(1500));
		plain.setDuration(Long.valueOf(500));
		assertEquals(2000, testcase.estimateDuration(1e6, 1e6, null));
	}

	@Test
	public void stepStateLastsUntilCleared()
	{
		Step child = step();
		CompoundStep root = new CompoundStep(child);
		SteppedTestcase testcase = new SteppedTestcase(Collections.<Step>singletonList(root), "tc");
		StepContext context = new StepContext(testcase, root);

		assertEquals(child.toStepID(), context.getStepPointer().getCurrentStepID());
		StepState state = context.getStepState(child);
		state.putValue("finished", Boolean.TRUE);
		assertSame(state, context.getStepState(child));
		context.clearStepState(child);
		assertNull(context.getStepState(child).getValue("finished"));
	}
}
