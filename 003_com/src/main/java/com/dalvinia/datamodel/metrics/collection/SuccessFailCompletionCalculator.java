/*
 * Counts completions, successes and failures for one metric set and writes them into a Sample at
 * each interval. record adds one event; extractAndReset copies the counts into the sample,
 * computes the failure rate and clears the per-interval counters, while the two total counters
 * keep running across extractions. copyStateFrom lets a newly attached child accumulator start
 * from its parent's counts.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class SuccessFailCompletionCalculator
{
	public SuccessFailCompletionCalculator(MetricSetDefinition set_def,
	                                       MetricDefinition completions_def, MetricDefinition total_completions_def,
	                                       MetricDefinition successes_def,
	                                       MetricDefinition failures_def, MetricDefinition total_failures_def,
	                                       MetricDefinition failure_rate)
	{
		_completions_index = set_def.findDefinitionIndex(completions_def);
		_total_completions_index = set_def.findDefinitionIndex(total_completions_def);
		_successes_index = set_def.findDefinitionIndex(successes_def);
		_failures_index = set_def.findDefinitionIndex(failures_def);
		_total_failures_index = set_def.findDefinitionIndex(total_failures_def);
		_failure_rate_index = set_def.findDefinitionIndex(failure_rate);
	}

	/**
	 * A call with completed false still counts a success or failure, so successes plus failures
	 * can exceed completions.
	 */
	public void record(boolean completed, boolean success)
	{
		if (completed)
		{
			_completions++;
			_total_completions++;
		}
		if (success)
		{
			_successes++;
		}
		else
		{
			_failures++;
			_total_failures++;
		}
	}

	public void extractAndReset(Sample sample)
	{
		sample.setOptionalMetric(_completions_index, _completions);
		sample.setOptionalMetric(_total_completions_index, _total_completions);
		sample.setOptionalMetric(_successes_index, _successes);
		sample.setOptionalMetric(_failures_index, _failures);
		sample.setOptionalMetric(_total_failures_index, _total_failures);
		// The rate covers every recorded outcome: 1 failure and 3 successes give 1/4 = 0.25. With
		// no outcomes the metric is left unset rather than dividing by zero.
		if (_failure_rate_index >= 0)
		{
			long total_tests = _failures + _successes;

			if (total_tests > 0)
			{
				float fail_rate = (float) _failures / total_tests;
				sample.setMetric(_failure_rate_index, fail_rate);
			}
		}
		// _total_completions and _total_failures are not cleared here, so they keep growing across
		// extractions.
		_completions = 0;
		_successes = 0;
		_failures = 0;
	}

	/**
	 * Copies every counter, including both totals, so the target continues from the same counts.
	 */
	public void copyStateFrom(SuccessFailCompletionCalculator n)
	{
		_completions = n._completions;
		_total_completions = n._total_completions;
		_successes = n._successes;
		_failures = n._failures;
		_total_failures = n._total_failures;
	}

	/**
	 * Per-interval count; the page and profile accumulators extract duration and size metrics only
	 * when it is above zero.
	 */
	public long getCompletions() { return _completions; }

	private long _completions = 0;
	private long _total_completions = 0;
	private long _successes = 0;
	private long _failures = 0;
	private long _total_failures = 0;
	/**
	 * Column indexes into the set definition; extractAndReset checks the failure rate index for >=
	 * 0 before using it.
	 */
	int _completions_index;
	int _total_completions_index;
	int _successes_index;
	int _failures_index;
	int _total_failures_index;
	int _failure_rate_index;
}
