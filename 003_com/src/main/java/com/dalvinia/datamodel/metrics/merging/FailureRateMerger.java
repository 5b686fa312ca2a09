/*
 * Computes a failure rate for the target slot from two other metrics located by definition in the
 * set: the failure total divided by the success total plus the failure total, summed over all
 * samples.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class FailureRateMerger implements MetricMerger
{
    public FailureRateMerger(MetricDefinition successMetric, MetricDefinition failureMetric)
    {
        _success_metric = successMetric;
        _failure_metric = failureMetric;
    }
    
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition definition)
    {
        int successIndex = definition.findDefinitionIndex(_success_metric);
        int failureIndex = definition.findDefinitionIndex(_failure_metric);

        long successTotal = 0;
        long failureTotal = 0;
        
        for(Sample sample : samples)
        {
            // Null counts are skipped; each non-null value must be a Number and is read as a long.
            Object successObj = sample.getMetric(successIndex);
            if (successObj != null)
            {
                successTotal += ((Number)successObj).longValue();
            }
            Object failureObj = sample.getMetric(failureIndex);
            if (failureObj != null)
            {
                failureTotal += ((Number)failureObj).longValue();
            }
        }

        // Example: a success total of 30 and a failure total of 10 give 10 / 40f = 0.25. A zero
        // total leaves the target slot unset instead of dividing by zero.
        float divisor = (successTotal + failureTotal);
        if (divisor > 0)
            target.setMetric(index, failureTotal / divisor);
    }
    
    private MetricDefinition _success_metric;
    private MetricDefinition _failure_metric;
}
