/*
 * Contract for a per-sample test: acceptSample decides whether a sample is kept, and
 * getDescription gives text describing the filter.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.ISample;

public abstract class SampleFilter
{
	public abstract boolean acceptSample(MetricSetDefinition def_list, IMetricSet set, ISample sample, LoadtestAnalysisContext context);
	public abstract String getDescription();
}
