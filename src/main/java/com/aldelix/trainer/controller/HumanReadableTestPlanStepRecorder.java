/*
 * Copies each completed step of a live test plan into a load test result by registering a listener
 * on the plan. Events of any other type are ignored.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

public class HumanReadableTestPlanStepRecorder 
{
	public static void beginRecording(ILiveTestPlan live_test_plan, final LoadtestResult result)
	{
		live_test_plan.addListener(new ILiveTestPlanListener()
		{
			public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step)
			{
				if(type == EventType.STEP_COMPLETED)
				  result.addCompletedTestPlanStep(step);
			}
		});
	}

}
