/*
 * Merges duration-detail metrics by gathering every timestamp and duration pair from the source
 * samples into a sorted set, then feeding them in that order to a DurationDetailBuilder whose
 * built metric becomes the target's value. Values of any other type are logged and skipped.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.DurationDetailBuilder;

import java.util.SortedSet;
import java.util.TreeSet;

public class DurationDetailMerger
implements MetricMerger
{
	public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
	{
		// A TreeSet orders the pairs by DurationHolder's comparison and keeps only one of any
		// pairs that compare equal.
		SortedSet<DurationHolder> sorter = new TreeSet<DurationHolder>();

		for (ISample sample : source_samples)
		{
			Object metric = sample.getMetric(metric_index);
			if (metric == null) continue;

			if (metric instanceof DurationDetailMetric)
			{
				DurationDetailMetric details = (DurationDetailMetric) metric;
				for (int detail_index = 0; detail_index < details.getNumberDetails(); detail_index++)
				{
					sorter.add(new DurationHolder(details.getTimestamp(detail_index), details.getDuration(detail_index)));
				}
			}
			else
			{
				Debug.log.out("DurationDetailMerger.mergeMetric() - unexpected data type: " + metric.getClass().getName());
			}
		}

		DurationHolder[] sorted = sorter.toArray(new DurationHolder[sorter.size()]);
		DurationDetailBuilder builder = new DurationDetailBuilder();
		for (DurationHolder holder : sorted)
		{
			builder.addDuration(holder._timestamp, holder._duration);
		}

		// The built metric is stored even when no source held details, so the target's value is
		// always replaced.
		target_sample.setMetric(metric_index, builder.buildMetric());
	}
}
