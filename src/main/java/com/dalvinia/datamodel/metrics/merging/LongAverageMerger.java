package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * This class calculates an average based on long values with other metrics being provided to
 * calculate the count for use in weighting the average.
 */
public class LongAverageMerger
implements MetricMerger
{
	/** Count metric used to weight the average. */
	private MetricDefinition[] _count_def;

	/**
	 * Creates a new long average merger to calculate an average based on another count metric
	 * to weight the average.
	 *
	 * @param	count_def
	 *			Definition of the metric used to locate the count for each data item that needs
	 *			to be factored into the weighted average.
	 */
	public LongAverageMerger(MetricDefinition count_def)
	{
		_count_def = new MetricDefinition[] { count_def };
	}

	/**
	 * Calculates an average based on another count metric to weight the average.
	 *
	 * @param	count_def
	 *			List of definitions to check for the count for each data item to weight the
	 *			average. The first definition found in the set definition is used.
	 */
	public LongAverageMerger(MetricDefinition[] count_def)
	{
		_count_def = count_def;
	}

	/**
	 * Merges the metric value weighted by the recorded count. Samples missing either value or
	 * with a count that is not positive are skipped. Nothing is stored if no count is found.
	 */
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		int count_index = -1;
		// The first count definition present in set_def wins. count_index stays -1 when none of
		// them is in the set.
		for (int i = 0; i < _count_def.length; i++)
		{
			count_index = set_def.findDefinitionIndex(_count_def[i]);
			if (count_index >= 0) break;
		}

		long total = 0;
		long total_count = 0;
		for (ISample sample : source_samples)
		{
			Object metric = sample.getMetric(metric_index);	// This is the metric to be weighted in the average.
			Object count = sample.getMetric(count_index);	// This is the amount to use to weight average.
			if ((metric == null) || (count == null)) continue;

			long count_value = ((Number)count).longValue();
			// Samples with a zero or negative count add nothing to the weighted average.
			if (count_value <= 0) continue;
			total += ((Number)metric).longValue() * count_value;
			total_count += count_value;
		}
		if (total_count > 0)
		{
			// Integer division truncates the result. Value 100 with count 2 and value 401 with
			// count 1 give (200 + 401) / 3 = 200.
			target_sample.setMetric(metric_index, total / total_count);
		}
	}
}
