/*
 * Accepts a sample only when its elapsed-time metric is at most the time given to the constructor,
 * so samples past that limit are dropped.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

public class TimeRangeSampleFilter extends SampleFilter
{
	private long _start_time;

	public TimeRangeSampleFilter(long start_time)
	{
		_start_time = start_time;
	}

	public boolean acceptSample(MetricSetDefinition def_list, IMetricSet set, ISample sample, LoadtestAnalysisContext context)
	{
		// The elapsed-time index is resolved from the set definition on each call.
		Number elapsed_time = (Number) sample.getMetric(def_list.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
		if (elapsed_time.longValue() > _start_time)
			return false;
		else
			return true;
	}

	public String getDescription()
	{
		return null;
	}
}
