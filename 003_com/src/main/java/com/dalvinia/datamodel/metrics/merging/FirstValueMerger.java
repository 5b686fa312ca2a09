/*
 * Copies the first sample's value of the slot into the target, null included; the samples array
 * must not be empty.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class FirstValueMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        target.setMetric(index, samples[0].getMetric(index));
    }

    public static final MetricMerger INSTANCE = new FirstValueMerger();
}
