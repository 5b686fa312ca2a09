/*
 * Keeps a shared AtomicInteger equal to one metric's value from the newest sample by elapsed time:
 * the superclass drops samples that are not later than the last one handled, and processSample
 * copies the metric at the index resolved once in the constructor.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.atomic.AtomicInteger;

public class LastSampleIntegerSynchronizer
	extends SelectiveSampleProcessor
{
	public LastSampleIntegerSynchronizer(
		MetricSetDefinition	set_def,
		MetricDefinition	def,
		AtomicInteger		value)
	{
		super(set_def);
		// The column index is looked up once, and a definition missing from the set is rejected
		// here instead of on every sample.
		_metric_index = set_def.findDefinitionIndex(def);
		if (_metric_index < 0)
			throw new IllegalArgumentException("No definition specified for \"" + def + '"');
		_value = value;
	}
	
	protected void processSample(ISample sample)
	{
		Object result = sample.getMetric(_metric_index);
		// Null or non-numeric values leave the stored value unchanged, and intValue truncates
		// longs and fractions.
		if (result instanceof Number)
			_value.set(((Number)result).intValue());
	}
	
	private final int _metric_index;
	private final AtomicInteger _value;
}
