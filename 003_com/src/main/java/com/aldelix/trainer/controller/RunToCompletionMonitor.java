/*
 * Follows a load test until each profile entry has been repeated its maximum number of times,
 * reading atomic counters that live-metric subscriptions keep updated. The constructor subscribes
 * one listener per profile entry, which copies that entry's total completions into its counter.
 * When the summary defines a pages-completed metric, it also subscribes one listener that
 * accumulates that count. Progress compares completed pages with the expected page total when that
 * count exists, and summed repeats otherwise; completion always checks repeats entry by entry.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.CumulativeLongSampleSynchronizer;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunToCompletionMonitor extends TestCompletionMonitor {

  public RunToCompletionMonitor(LoadtestResult test) {
    LiveMetricService live_service = LiveMetricService.getActiveInstance();
    // The subscriptions go to the active live service, so that service must already be monitoring
    // this same test.
    if (!live_service.getTest().equals(test)) {
      throw new IllegalStateException("LiveMetricService not configured to monitor requested test");
    }
    TestSummaryMetricDefinition test_summary_definition = test.getDefinition().getTestSummaryDefinition();
    // Try to optimize the monitoring if possible
    AtomicLong pages_completion_ref = null;
    // A negative index means the summary lacks the pages-completed metric; the field then stays
    // null, and progress falls back to counting repeats.
    int index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
    if (index >= 0) {
      pages_completion_ref = new AtomicLong();
      live_service.subscribeTo(test_summary_definition.getSetId(),
        new CumulativeLongSampleSynchronizer(index, pages_completion_ref));
    } else {
      Debug.log.out("RunToCompletionMonitor - test " + test.getName() + " does not define PAGES_COMPLETED counter, using repeats");
    }
    _pages_completed = pages_completion_ref;

    long required_completions = 0;
    List definitions = test_summary_definition.getProfileEntryDefinitions();
    _required_profile_repeats = new int[definitions.size()];
    _completed_profile_repeats = new AtomicInteger[_required_profile_repeats.length];
    for (ListIterator iterator = definitions.listIterator(); iterator.hasNext(); ) {
      ProfileEntryMetricSetDefinition set_definition = (ProfileEntryMetricSetDefinition) iterator.next();
      LoadProfileEntry profile_entry = set_definition.getProfileEntry();
      int maximum_repeats = profile_entry.getMaximumRepeats();
      // Calling previousIndex after next gives the position of the entry just read, which keeps
      // both arrays aligned with the definitions list.
      int current_index = iterator.previousIndex();
      _required_profile_repeats[current_index] = maximum_repeats;
      final AtomicInteger completed_counter = new AtomicInteger();
      _completed_profile_repeats[current_index] = completed_counter;
      // Expected pages per entry are composite size times repeats, so size 5 repeated 4 times adds
      // 20; the long cast keeps the product from overflowing int.
      required_completions += (long) profile_entry.getTestcase().getCompositeSize() * maximum_repeats;
      MetricSetListener listener = new LastSampleIntegerSynchronizer(set_definition,
        PredefinedMetricDefinition.TOTAL_COMPLETIONS, completed_counter);
      live_service.subscribeTo(set_definition.getSetId(), listener);
    }
    _required_page_completions = required_completions;
  }

  public int pollPercentComplete() {
    long num_completions;
    long num_required = _required_page_completions;
    if (_pages_completed != null) {
      // We know how many pages have been accessed in all repeats of all profile entries
      num_completions = _pages_completed.get();
    } else {
      // We only know how many times profile entries were fully repeated
      num_required = ArrayUtils.longSum(_required_profile_repeats);
      num_completions = ArrayUtils.longSum(_completed_profile_repeats);
    }
    // E.g. 37 of 200 gives 18. With no profile entries the divisor is 0 and this gives 100.
    return num_required == 0 ? 100 : (int) (num_completions * 100 / num_required);
  }

  public boolean isComplete() {
    // Returns false at the first entry below its maximum repeats; with an empty definitions list
    // the loop never runs and the test counts as complete.
    for (int i = _required_profile_repeats.length - 1; i >= 0; i--) {
      if (_completed_profile_repeats[i].get() < _required_profile_repeats[i]) {
        return false;
      }
    }
    return true;
  }

  private final int[] _required_profile_repeats;
  private final AtomicInteger[] _completed_profile_repeats;
  private final long _required_page_completions;

  private final AtomicLong _pages_completed;
}
