/*
 * Combines SampleFilters as a logical AND. A sample passes only if every added filter accepts it,
 * checked in insertion order and stopping at the first rejection. With no filters every sample is
 * accepted.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadtestAnalysisFilter
{
    public boolean acceptSample(MetricSetDefinition set_def, IMetricSet metric_set,
                                ISample sample, LoadtestAnalysisContext context) {
        for (Iterator it = _filters.iterator(); it.hasNext();) {
            SampleFilter filter = (SampleFilter) it.next();
            if (!filter.acceptSample(set_def, metric_set, sample, context)) {
                return false;
            }
        }
        return true;
    }

    public void addFilter(SampleFilter filter) {
        _filters.add(filter);
    }

    /**
     * Filters are appended through addFilter, and their order decides which is asked first.
     */
    public List<SampleFilter> _filters = new ArrayList<SampleFilter>();
}
