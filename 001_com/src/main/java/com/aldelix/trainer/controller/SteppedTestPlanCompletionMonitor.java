/*
 * Estimates progress of a stepped test plan by comparing the time elapsed since the result's start
 * with the total duration hint of the controller's active plan. The plan is looked up again on
 * each call. With no active plan, the monitor reports 0 percent, not complete, and a null source.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

public class SteppedTestPlanCompletionMonitor extends TestCompletionMonitor
{
	public SteppedTestPlanCompletionMonitor(LoadtestResult result)
	{
		_start_time = result.getStartTime();
	}
	
	public int pollPercentComplete()
	{
		SteppedLiveTestPlanHarness harness = getHarness();
		if(harness == null)
		{
			return 0;
		}
		else
		{
		  // For example, a 1200000 ms total hint with 300000 ms elapsed gives 25.
		  return (int)(100 * (System.currentTimeMillis() - _start_time) / 
			       harness.getSourceFactoryHint().getTotalDurationHint().toMilliSeconds());
		}
	}

	
	public boolean isComplete()
	{
		SteppedLiveTestPlanHarness harness = getHarness();
		if(harness == null)
		{
			return false;
		}
		else
		{
		  return System.currentTimeMillis() - _start_time >= harness.getSourceFactoryHint().getTotalDurationHint().toMilliSeconds();
		}
	}
	
	private SteppedLiveTestPlanHarness getHarness()
	{
		return (SteppedLiveTestPlanHarness)LoadtestController.getInstance().
				getActiveTestPlan();
	}
	
	public TestDurationConfiguration getSource()
	{
	  SteppedLiveTestPlanHarness harness = getHarness();
	  if(harness == null)
	  {
	    return null;
	  }
	  return new FixedDurationConfiguration(harness.getSourceFactoryHint().getTotalDurationHint());
	}
	
	private long _start_time;

}
