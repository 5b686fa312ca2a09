package com.dalvinia.datamodel.metrics.collection;

/**
 * A group of {@link MetricAccumulator}s that is sampled as a whole, e.g. by a {@link VUSampler}.
 */
public abstract class CompositeAccumulator
{
    /**
     * @return the samples of all accumulators in the group at the given elapsed test time.
     */
    public abstract EngineSampleList extractSamples(long elapsed_time);
}
