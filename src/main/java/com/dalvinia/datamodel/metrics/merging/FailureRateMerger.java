package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class FailureRateMerger
implements MetricMerger
{
	private MetricDefinition _success_metric;
	private MetricDefinition _failure_metric;

	/**
	 * Creates a new FailureRateMerger to calculate a ratio of the number of failures in comparison
	 * to the total number of attempts.
	 *
	 * @param	success_metric
	 *			Metric used to locate the success value (numbers that indicate how many successful
	 *			attempts were made by the data source(s)).
	 * @param	failure_metric
	 *			Metric used to locate the failure value (numbers that indicate how many failed
	 *			attempts were made by the data source(s)).
	 */
	public FailureRateMerger(MetricDefinition success_metric, MetricDefinition failure_metric)
	{
		_success_metric = success_metric;
		_failure_metric = failure_metric;
	}

	/**
	 * Processes merging to find all the associated count. The returned metric represents a ratio
	 * of the number of failed attempts as compared to the total number of attempts. To calculate
	 * the rate, the number of successful attempts and the number of failed attempts are both
	 * summed and the number of failed attempts is divided by the number of successful attempts plus
	 * the number of failed attempts. No failure rate is returned if no attempt information is
	 * present to calculate the failure rate.
	 */
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		// Indexes are looked up per call because the set definition can differ from one merge to
		// the next.
		int _success_index = set_def.findDefinitionIndex(_success_metric);
		int _failure_index = set_def.findDefinitionIndex(_failure_metric);

		long successes = 0;
		long failures = 0;
		for (ISample sample : source_samples)
		{
			Object metric = sample.getMetric(_success_index);
			if (metric != null) successes += ((Number)metric).longValue();

			metric = sample.getMetric(_failure_index);
			if (metric != null) failures += ((Number)metric).longValue();
		}
		// The sum is held as a float, so the division below is done in floating point: 5 successes
		// and 15 failures give 15 / 20 = 0.75.
		float attempts = successes + failures;
		// With no attempts, the target metric is not set.
		if (attempts > 0.0f)
		{
			float failure_rate = failures / attempts;
			target_sample.setMetric(metric_index, failure_rate);
		}
	}
}
