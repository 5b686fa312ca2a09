/*
 * Combines SampleFilters with AND: a sample is accepted only when every added filter accepts it,
 * and the filters are asked in the order they were added.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadtestAnalysisFilter {
	public List<SampleFilter> _filters = new ArrayList<SampleFilter>();

	public boolean acceptSample(MetricSetDefinition set_def, IMetricSet set,
			ISample sample, LoadtestAnalysisContext context) {
        Iterator<SampleFilter> iter = _filters.iterator();
        while (iter.hasNext()) {
            SampleFilter filter = (SampleFilter) iter.next();
            // Stops at the first rejection, so later filters are not called. With no filters,
            // every sample is accepted.
            if (!filter.acceptSample(set_def, set, sample, context)) {
                return false;
            }
        }
		return true;
	}

	public void addFilter(SampleFilter filter) {
		_filters.add(filter);
	}

}
