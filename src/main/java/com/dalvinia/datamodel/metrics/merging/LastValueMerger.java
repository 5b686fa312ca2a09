/*
 * Copies the last source sample's value for the column into the target, including null.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Selects the last value within a range of samples.
 *
 */
public class LastValueMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        // With one sample this is the same sample FirstValueMerger would use.
        target_sample.setMetric(metric_index, source_samples[source_samples.length-1].getMetric(metric_index));
    }

    public static final MetricMerger INSTANCE = new LastValueMerger();
}
