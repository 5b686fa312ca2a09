package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * This class provides a merger that calculates an error rate based on summarized information.
 * The expectation is that there are counts for errors as well successes and failures. When
 * data is merged, a calculation is made to determine the ratio for the number of errors based
 * on the number of pages that were expected to succeed. For example, if 10 pages succeed and 2
 * pages fail with 3 errors, the error rate is 3 / (10 + 2) = 0.25.
 */
public class ErrorRateMerger
implements MetricMerger
{
	public ErrorRateMerger(MetricDefinition errors_metric, MetricDefinition pages_succeeded_metric, MetricDefinition pages_failed_metric)
	{
		_errors_metric = errors_metric;
		_pages_succeeded_metric = pages_succeeded_metric;
		_pages_failed_metric = pages_failed_metric;
	}
	private MetricDefinition _errors_metric;
	private MetricDefinition _pages_succeeded_metric;
	private MetricDefinition _pages_failed_metric;

	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		// Indexes are looked up on every call because each merge may pass a different set
		// definition.
		int _errors_index = set_def.findDefinitionIndex(_errors_metric);
		int _pages_succeeded_index = set_def.findDefinitionIndex(_pages_succeeded_metric);
		int _pages_failed_index = set_def.findDefinitionIndex(_pages_failed_metric);

		long errors = 0;
		long pages_succeeded = 0;
		long pages_failed = 0;
		for (ISample sample : source_samples)
		{
			// A missing value counts as zero for that sample.
			Object metric = sample.getMetric(_errors_index);
			if (metric != null) errors += ((Number)metric).longValue();

			metric = sample.getMetric(_pages_succeeded_index);
			if (metric != null) pages_succeeded += ((Number)metric).longValue();

			metric = sample.getMetric(_pages_failed_index);
			if (metric != null) pages_failed += ((Number)metric).longValue();
		}
		long total_pages = pages_succeeded + pages_failed;
		// When neither pages succeeded nor pages failed, nothing is stored in the target.
		if (total_pages > 0)
		{
			// Both values are cast to float first. In integer math 3 / 12 would give 0, not 0.25.
			// The rate can be above 1 when there are more errors than pages.
			float error_rate = (float)errors / (float) total_pages;
			target_sample.setMetric(metric_index, error_rate);
		}
	}
}
