/*
 * Copies the last sample's value of the slot into the target, null included; an empty samples
 * array throws ArrayIndexOutOfBoundsException.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class LastValueMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        target.setMetric(index, samples[samples.length-1].getMetric(index));
    }

    public static final MetricMerger INSTANCE = new LastValueMerger();
}
