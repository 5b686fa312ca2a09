/*
 * Creates the first step of a stepped plan and gives starting-user and total-duration hints.
 */
package com.aldelix.trainer.model.testplan;

import com.dalvinia.util.Duration;

public interface ISteppedTestPlanFactory
{
    public ISteppedLiveTestPlan createTestPlan();
    public long getStartingUsersHint();
    public Duration getTotalDurationHint();
    public Object clone();
}
