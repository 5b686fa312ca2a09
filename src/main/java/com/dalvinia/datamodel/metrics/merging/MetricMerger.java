/*
 * Contract for merging one metric slot of several samples into the same slot of a target sample.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.ISample;

/**
 * Strategies for merging metrics.
 * 
 */
public interface MetricMerger
{
    public void mergeMetric(int metricIndex, ISample[] samplesByIteration,
            ISample target, MetricSetDefinition definition);
}
