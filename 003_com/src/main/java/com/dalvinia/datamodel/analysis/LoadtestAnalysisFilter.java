/*
 * Combines SampleFilter instances with a logical AND. A sample is accepted only when every added
 * filter accepts it. Filters are checked in insertion order and checking stops at the first
 * rejection. With no filters, every sample is accepted.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.ArrayList;
import java.util.List;

public class LoadtestAnalysisFilter
{
	public boolean acceptSample(MetricSetDefinition def_list, MetricSet set, Sample sample, LoadtestAnalysisContext context)
	{
		for (SampleFilter filter : _filters)
		{
			if (! filter.acceptSample(def_list, set, sample, context))
				return false;
		}
		return true;
	}
	public void addFilter(SampleFilter filter)
	{
		_filters.add(filter);
	}

	public List<SampleFilter> _filters = new ArrayList<SampleFilter>();
}
