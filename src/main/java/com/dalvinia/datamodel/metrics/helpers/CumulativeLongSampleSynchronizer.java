/*
 * Listener that adds one metric of every added sample into a shared AtomicLong, giving a running
 * total. It applies no ordering filter, so each delivery of a sample is counted, including
 * repeats.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;

import java.util.concurrent.atomic.AtomicLong;

public class CumulativeLongSampleSynchronizer
	implements MetricSetListener
{
	public CumulativeLongSampleSynchronizer(
		int			index,
		AtomicLong	value)
	{
		if (value == null)
			throw new NullPointerException();
		if (index < 0)
			throw new IllegalArgumentException();
		_metric_index = index;
		_value = value;
	}
	
	public void sampleAdded(IMetricSet metrics, ISample sample)
	{
		Object result = sample.getMetric(_metric_index);
		// Null or non-numeric values are skipped, and longValue truncates fractional values.
		if (result instanceof Number)
			_value.addAndGet(((Number)result).longValue());
	}
	
	private final int _metric_index;
	private final AtomicLong _value;
}
