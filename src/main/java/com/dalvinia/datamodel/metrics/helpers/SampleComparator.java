/*
 * Orders samples by the value in one metric column, using that value's natural Comparable order.
 * The factories resolve the column from a metric definition, or from the predefined elapsed-time
 * metric, and reuse one shared instance for column 0.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.Comparator;

public class SampleComparator
	implements Comparator<ISample>
{
	private SampleComparator(int index)
	{
		if (index < 0)
			throw new IllegalArgumentException(String.valueOf(index));
		_definition_index = index;
	}
	
	public int compare(ISample s1, ISample s2) {
		// Both values must be non-null and comparable with each other, or this throws at runtime.
		return ((Comparable)s1.getMetric(_definition_index)).compareTo(s2.getMetric(_definition_index));
	}
	private final int _definition_index;
	
	public static SampleComparator getComparator(int index) {
		SampleComparator lsc;
		// A negative index, as when findDefinitionIndex does not find the definition, reaches the
		// constructor and is rejected there.
		if (index == 0)
			lsc = ZERO_COMPARATOR;
		else
			lsc = new SampleComparator(index);
		return lsc;
	}
	
	public static SampleComparator getComparator(MetricSetDefinition set, MetricDefinition def) {
		return getComparator(set.findDefinitionIndex(def));
	}
	
	public static SampleComparator getElapsedTimeComparator(MetricSetDefinition set) {
		return getComparator(set, PredefinedMetricDefinition.ELAPSED_TIME);
	}
	private static final SampleComparator ZERO_COMPARATOR = new SampleComparator(0);
}
