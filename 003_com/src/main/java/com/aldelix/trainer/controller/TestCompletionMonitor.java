package com.aldelix.trainer.controller;

/**
 * Monitors a test to find out when it is complete. Different implementations enable monitoring different circumstances,
 * such as how many pages have been completed, how much time has passed, when all users are finished, etc.
 */
public abstract class TestCompletionMonitor {

  /**
   * Polls test for completion percentage status.
   *
   * @return integer value representing the percentage of the way the test is to completion
   */
  public abstract int pollPercentComplete();

  /**
   * Default rule: 100 percent or more counts as complete. Subclasses may override to test their
   * counters directly.
   */
  public boolean isComplete() {
    return pollPercentComplete() >= 100;
  }

}
