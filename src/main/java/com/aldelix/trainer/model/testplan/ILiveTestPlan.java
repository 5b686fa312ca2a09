/*
 * Test plan driven through a bridge by repeated action calls, with step listeners and a pause
 * length in milliseconds.
 */
package com.aldelix.trainer.model.testplan;

public interface ILiveTestPlan
{
    public void performTestActions(ITestPlanBridge bridge);
    public void endTestActions(ITestPlanBridge bridge);

    public void addListener(ILiveTestPlanListener listener);
    public void removeListener(ILiveTestPlanListener listener);

    public long getPaused();
    public void setPaused(long milliseconds);
}
