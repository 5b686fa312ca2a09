/*
 * Reports the lowest and highest BANDWIDTH_OUT value across a metric set's samples. It uses the
 * min and max helpers of MetricSetAnalysisFacade over the definition and set passed to the
 * constructor, and truncates each result to long.
 */
package com.dalvinia.report.baseline;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

/**
 * Computes minimum and maximum outgoing bandwidth over a metric set.
 */
public class BandwidthRequirementAnalysisFacade extends MetricSetAnalysisFacade
{

    public BandwidthRequirementAnalysisFacade(MetricSetDefinition msd, IMetricSet ms)
    {
        super(msd, ms);
    }

    public long getMinimumBandwidth()
    {
        return computeMetricMinimum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();
    }

    public long getMaximumBandwidth()
    {
        return computeMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();
    }

}
