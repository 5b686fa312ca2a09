/*
 * Builds a user-level view of any metric set in the constructor: it wraps the given definition in
 * a new MetricSetDefinition with first argument 0, merges the set over the test analysis's user
 * levels, and passes both to the base class through setData.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

public class UserLevelMetricSetAnalysisFacade extends MetricSetAnalysisFacade
{
    public UserLevelMetricSetAnalysisFacade(LoadtestAnalysisFacade test_analysis, MetricSetDefinition definition, IMetricSet metset)
    {
        MetricSetDefinition ul_ms_definition = new MetricSetDefinition(0, definition);
        
        List analysis_ranges = test_analysis.getAnalysisUserLevels();
        IMetricSet ul_metric_set = new UserLevelMergedMetricSetFactory(analysis_ranges).createMergedMetricSet(ul_ms_definition, metset, test_analysis.getResult());
        
        setData(ul_ms_definition, ul_metric_set);
    }
}
