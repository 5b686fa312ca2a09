package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * A single test that a load test sample must pass. LoadtestAnalysisFilter requires all of its
 * filters to pass.
 */
public abstract class SampleFilter
{
	public abstract boolean acceptSample(MetricSetDefinition def_list, MetricSet set, Sample sample, LoadtestAnalysisContext context);
	public abstract String getDescription();
}
