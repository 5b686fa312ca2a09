/*
 * Copies one metric from each sample passed to processSample into a shared AtomicInteger, so other
 * code can read the latest numeric value.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.atomic.AtomicInteger;

public class LastSampleIntegerSynchronizer extends SelectiveSampleProcessor
{
	public LastSampleIntegerSynchronizer(MetricSetDefinition set_def, MetricDefinition def, AtomicInteger value)
	{
		super(set_def);
		
		_metric_index = set_def.findDefinitionIndex(def);
		// A definition missing from the set fails at construction rather than on every sample.
		if (_metric_index < 0)
			throw new IllegalArgumentException("No definition specified for \"" + def + '"');

		_value = value;
	}
	
	private final int _metric_index;
	private final AtomicInteger _value;
	
	@Override
	protected void processSample(ISample sample)
	{
		Object result = sample.getMetric(_metric_index);
		// Null or non-numeric values keep the previous value; numbers are truncated by intValue,
		// e.g. 3.9 becomes 3.
		if (result instanceof Number)
			_value.set(((Number)result).intValue());
	}
}
