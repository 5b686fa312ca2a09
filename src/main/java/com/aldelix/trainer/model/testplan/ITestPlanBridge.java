/*
 * Link from a plan to the running test: reads completions, time and users, adjusts users or stops
 * the test.
 */
package com.aldelix.trainer.model.testplan;

public interface ITestPlanBridge
{
    public long getTotalCompletions();
    public long getTimeIntoTest();
    public long getCommittedUsers();

    public void adjustUsers(long num_users, long duration);
    public void stopTest();
}
