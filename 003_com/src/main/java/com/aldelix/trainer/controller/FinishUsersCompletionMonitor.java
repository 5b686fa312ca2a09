package com.aldelix.trainer.controller;

import com.aldelix.trainer.server.UserDistributionMap;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Complete when the live TOTAL_USERS count for the test drops to zero.
 */
class FinishUsersCompletionMonitor extends TestCompletionMonitor {

  public FinishUsersCompletionMonitor(UserDistributionMap users) {
    _total_users = users.getTotalUsers();
    // Starts at the total so the test is not reported complete before the first user-count sample
    // arrives.
    _active_users.set(_total_users);

    synchronized (MetricStorageService.getModificationLock()) {
      LiveMetricService live_metrics = LiveMetricService.getActiveInstance();
      TestSummaryMetricDefinition summary_definition = live_metrics.getTest().getDefinition().getTestSummaryDefinition();
      try {
        MetricSetListener user_count_listener = new LastSampleIntegerSynchronizer(summary_definition,
          PredefinedMetricDefinition.TOTAL_USERS, _active_users);
        // Subscribing before reading the last sample means a sample that arrives in between still
        // reaches the listener.
        live_metrics.subscribeTo(summary_definition.getSetId(), user_count_listener);

        // And don't forget to initialize the active users with the most recent update received (if any)
        MetricSet summaries = live_metrics.getLiveSetMap().getSet(summary_definition.getSetId());
        Sample most_recent_sample = summaries.getLastSample();
        if (most_recent_sample != null) {
          user_count_listener.sampleAdded(summaries, most_recent_sample);
        }
      } catch (IllegalArgumentException e) {
        // could not parse the summaries - don't hang on forever if something happens to the test
        Debug.log.out("FinishUsersCompletionMonitor - unable to monitor test results", e);
        // Zero active users makes isComplete true at once, so the caller stops waiting.
        _active_users.set(0);
      }
    }
  }

  public int pollPercentComplete() {
    // E.g. 10 users with 4 still active gives 60. A total of 0 users gives 100.
    if( _total_users == 0) return 100;
    return (_total_users - _active_users.get()) * 100 / _total_users;
  }

  public boolean isComplete() {
    return _active_users.get() <= 0;
  }

  private final AtomicInteger _active_users = new AtomicInteger();
  /** Initial number of active users, used to calculate percentage complete. */
  private final int _total_users;

}
