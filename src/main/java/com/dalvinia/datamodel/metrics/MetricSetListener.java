package com.dalvinia.datamodel.metrics;

/**
 * An interface used by Objects interested in being notified immediately after a
 * new sample is created
 * 
 */
public interface MetricSetListener
{
    /**
     * Called through an event scheduled after the sample has been inserted into the set.
     */
    public abstract void sampleAdded(IMetricSet set, ISample new_sample);
}
