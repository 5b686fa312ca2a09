/*
 * One step of a plan; performTestActions returns the step to move to, or null to keep running this
 * one.
 */
package com.aldelix.trainer.model.testplan;

public interface ISteppedLiveTestPlan
{
    public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);
    public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);
    public IHumanReadableTestPlanStep getHumanReadableForm();
}
