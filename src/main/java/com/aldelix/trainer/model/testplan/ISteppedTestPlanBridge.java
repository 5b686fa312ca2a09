/*
 * Test bridge that also reports when the current step started and how long it has run.
 */
package com.aldelix.trainer.model.testplan;

public interface ISteppedTestPlanBridge extends ITestPlanBridge
{
    public long getStepStartTimeMillis();
    public long getStepDurationMillis();
}
