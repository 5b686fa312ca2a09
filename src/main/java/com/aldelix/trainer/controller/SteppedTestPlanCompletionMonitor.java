package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Determines if a stepped test plan has completed.
 * <P>
 * Test plan duration is known only from the test plan itself, so the duration hint of the
 * active stepped test plan is compared against the time elapsed since test start.
 */
public class SteppedTestPlanCompletionMonitor extends TestCompletionMonitor {

    /**
     * Construct instance for specified test.
     *
     * @param test_result Result of stepped test being monitored.
     * @throws NullPointerException If <code>test_result</code> is <code>null</code>.
     */
    public SteppedTestPlanCompletionMonitor( LoadtestResult test_result) {
		// Only the start time is kept. The plan and its duration hint are looked up on every poll,
		// so a change of active plan is seen at once.
		_start_time = test_result.getStartTime();
    }

    @Override
    public int pollPercentComplete() {
    	SteppedLiveTestPlanHarness plan = getHarness();
    	// No active plan reads as no progress rather than as an error.
    	if( plan == null) return 0;
        // For example, 30000 ms elapsed against a 120000 ms hint gives 25. The result exceeds 100
        // once the hint is passed.
        return (int)(100 * (System.currentTimeMillis() - _start_time) / plan.getSourceFactoryHint().getTotalDurationHint().toMilliSeconds());
    }

    @Override
	public boolean isComplete() {
    	SteppedLiveTestPlanHarness plan = getHarness();
    	// Without a plan this monitor never reports completion, so some other condition must end
    	// the test.
    	if( plan == null) return false;
        if( System.currentTimeMillis() - _start_time >= plan.getSourceFactoryHint().getTotalDurationHint().toMilliSeconds()) {
            return true;
        } else {
            return false;
        }
    }
	
    /**
     * Helper method that locates stepped test plan.
     * 
     * @return Test plan with hint of running duration, or <code>null</code> if no plan is active.
     * @throws ClassCastException If test plan from controller is not stepped.
     */
    private SteppedLiveTestPlanHarness getHarness() {
    	LoadtestController controller = LoadtestController.getInstance();
    	// A null plan passes the cast and is returned as null.
    	return (SteppedLiveTestPlanHarness)controller.getActiveTestPlan();
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return Valid source, or <code>null</code> if no test plan is active.
     */
	@Override
	public TestDurationConfiguration getSource() {
    	SteppedLiveTestPlanHarness plan = getHarness();
		if( plan == null) return null;
		return new FixedDurationConfiguration( plan.getSourceFactoryHint().getTotalDurationHint());
	}
	
    /** Time when test started from result passed to constructor. */
	private long _start_time;
}
