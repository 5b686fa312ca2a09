/*
 * Reports a test as done once a fixed duration has passed since the result's start time, and
 * measures progress as the elapsed share of that duration.
 */
package com.aldelix.trainer.controller;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

public class DurationCompletionMonitor extends TestCompletionMonitor {

  public DurationCompletionMonitor(LoadtestResult result, Duration duration) {
    if (duration == null) {
      throw new NullPointerException();
    }
    _start_time = result.getStartTime();
    _test_duration = duration;
  }

  public int pollPercentComplete() {
    // Elapsed milliseconds are multiplied by 100 before dividing, so 30 s into a 120 s duration
    // gives 25; the value goes past 100 once the time runs over.
    return (int) (100 * (System.currentTimeMillis() - _start_time) / _test_duration.toMilliSeconds());
  }

  public boolean isComplete() {
    return System.currentTimeMillis() - _start_time >= _test_duration.toMilliSeconds();
  }

  /** The total time that this test should run for. */
  protected final Duration _test_duration;
  private long _start_time;

}
