/*
 * Fills a standard deviation column by feeding every source sample to a
 * StandardDeviationCalculator, which is also given a count metric and an average metric, and then
 * extracting the result into the target sample.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.StandardDeviationCalculator;

/**
 * StandardDeviationMerger
 * 
 */
public class StandardDeviationMerger implements MetricMerger
	{

	public StandardDeviationMerger(MetricDefinition repeats, MetricDefinition average)
		{
		// Single-count form; wraps repeats in a one-element array.
		this(new MetricDefinition[] { repeats }, average);
		}

	public StandardDeviationMerger(MetricDefinition[] repeats, MetricDefinition average)
		{
		_count_def = repeats;
		_average_def = average;
		}

	public void mergeMetric(final int metric_index, final ISample[] source_samples, final ISample target_sample, final MetricSetDefinition set_def)
			{
			// Takes the first candidate count definition present in the set, in array order.
			// Example: candidates {A, B} against a set defining only B selects B; if none is
			// present, null is passed to the calculator.
			MetricDefinition count_def = null;
			for(MetricDefinition metric_def : _count_def)
				{
				if(set_def.findDefinitionIndex(metric_def) >= 0)
					{
					count_def = metric_def;
					break;
					}
				}
			final StandardDeviationCalculator calc = new StandardDeviationCalculator(set_def, count_def, null, _average_def, null, null, set_def.getDefinition(metric_index));
			for(ISample s : source_samples)
				{
				calc.absorb(s);
				}
			calc.extractStandardDeviation(target_sample);
			}

	private final MetricDefinition[] _count_def;
	private final MetricDefinition _average_def;

	}
