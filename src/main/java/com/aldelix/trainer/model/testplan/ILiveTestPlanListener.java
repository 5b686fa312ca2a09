/*
 * Callback for step events, each tagged as in progress, upcoming or completed.
 */
package com.aldelix.trainer.model.testplan;

public interface ILiveTestPlanListener
{
    public static enum EventType
    {
        STEP_IN_PROGRESS,
        STEP_UPCOMMING,
        STEP_COMPLETED
    }
    
    public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step);
}
