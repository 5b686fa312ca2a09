/*
 * Sample filter that keeps only samples whose elapsed time metric is at or below a given value.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

public class TimeRangeSampleFilter extends SampleFilter {

	private long _start_time;
	
	public TimeRangeSampleFilter(long reject_range_start) {
		_start_time = reject_range_start;
	}
	
	public boolean acceptSample(MetricSetDefinition set_def, IMetricSet set,
			ISample sample, LoadtestAnalysisContext context) {
		// Looks up the elapsed time metric by its index in the set definition.
		Number time = (Number)sample.getMetric(set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
		// A sample equal to the value is kept. Example: with 60000, a sample at 60001 is rejected.
		if (time.longValue() > _start_time) {
			return false;
		}
		return true;
	}

	public String getDescription() {
		return null;
	}

}
