package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.RunToCompletionMonitor;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.trainer.model.testplan.TestPlanSimulator;
import com.aldelix.trainer.server.VURepeatController;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Configuration for RUN TO COMPLETION test.
 */
public final class RunToCompletionConfiguration implements TestDurationConfiguration, Serializable
{
  public static final long serialVersionUID = 4504416058199460239L;


  @Override
  public Object clone()
  {
    // The class holds no state, so a fresh instance stands in for a copy.
    return new RunToCompletionConfiguration();
  }


  /**
   * Creates implementation-specific monitor for determining when test has completed.
   *
   * @see RunToCompletionMonitor
   */
  @Override
  public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller)
  {
    return new RunToCompletionMonitor(controller.getTestResult());
  }


  /**
   * Checks test plan for maximum number of users at any point in time during test.
   *
   * @see TestPlanSimulationRunner
   */
  public static int estimateMaximumUsers(LoadProfile profile)
  {
    // The maximum users of the simulation is narrowed to int.
    TestPlanSimulator sim = TestPlanSimulationRunner.simulate(profile, null);
    return (int) sim.getMaxUsers();
  }


  /**
   * Calculates the maximum number of users that can simultaneously participate in the test.
   * The calculation is based on the maximum repeats allowed for each entry of the profile.
   */
  public static int getMaximumStartingUsersPermitted(final LoadProfile profile)
  {
    // The same sum as getMaximumUsersPermitted, but accumulated in an int. An empty profile gives
    // 0.
    int repeats = 0;

    for(LoadProfileEntry entry : profile.getEntries())
    {
      repeats += entry.getMaximumRepeats();
    }

    return repeats;
  }


  /**
   * Determines maximum number of users the test plan could launch,
   * summed over the maximum repeats of each entry of the profile.
   */
  public static long getMaximumUsersPermitted(LoadProfile profile)
  {
    long users = 0;

    for(LoadProfileEntry entry : profile.getEntries())
    {
      users += entry.getMaximumRepeats();
    }

    return users;
  }


  /**
   * Determines the estimated duration required to perform the test.
   * The actual duration is variable, and is determined by the number of users and the simulation criteria.
   * The return value is based on a performing a simulation of the test.
   *
   * @see TestPlanSimulationRunner
   */
  @Override
  public Duration getEstimatedDuration(LoadProfile profile)
  {
    // Each call runs a full simulation of the profile. Elapsed time is in milliseconds.
    TestPlanSimulator sim = TestPlanSimulationRunner.simulate(profile, null);
    return Duration.millisecondsToDuration(sim.getElapsedTime());
  }


  /**
   * Estimated maximum time limit for performing the test.
   * The return value is based on an estimated completion time of 10x the value returned
   * by {@link #getEstimatedDuration(LoadProfile)}.
   */
  @Override
  public Duration getMaximumDurationForUnattendedTests(LoadProfile profile)
  {
    // For example, a 6-minute estimated run gets a 60-minute limit. This also runs the simulation
    // again.
    return getEstimatedDuration(profile).scale(10.0d);
  }


  /**
   * Estimate required user count for the given number of engines.
   */
  public static int getMinimumUsersRequired(int engines, LoadProfile profile)
  {
    return VURepeatController.getMinimumUserRequirement(engines, profile);
  }
}
