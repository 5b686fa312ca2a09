/*
 * Computes failures over total attempts across the source samples, using two other metric columns
 * located by their definitions, and stores the rate as a float in the target column.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Used to combine the data for a failures over successes metric.
 *
 */
public class FailureRateMerger implements MetricMerger
{
    public FailureRateMerger(MetricDefinition success_metric, MetricDefinition failure_metric)
    {
        _success_metric = success_metric;
        _failure_metric = failure_metric;
    }

    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        // Indexes are looked up on every call against the given set_def, so one merger can serve
        // any set containing both definitions.
        int _success_index = set_def.findDefinitionIndex(_success_metric);
        int _failure_index = set_def.findDefinitionIndex(_failure_metric);
        long successes = 0;
        long failures = 0;

        for (ISample sample:source_samples)
        {
            Object metric = sample.getMetric(_success_index);
            if (metric != null)
            {
                successes += ((Number)metric).longValue();
            }
            metric = sample.getMetric(_failure_index);
            if (metric != null)
            {
                failures += ((Number)metric).longValue();
            }
        }

        // Counts are summed as long and then widened to float: 30 successes and 10 failures give
        // 10/40 = 0.25f.
        float attempts = successes+failures;
        // With no attempts the target metric is not set, which avoids a 0/0 NaN.
        if (attempts > 0.0f)
        {
            float failure_rate = failures/attempts;
            target_sample.setMetric(metric_index, failure_rate);
        }
    }

    private MetricDefinition _success_metric;
    private MetricDefinition _failure_metric;
}
