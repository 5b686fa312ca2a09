package com.dalvinia.datamodel.metrics.collection;

/**
 * Receives the samples that a {@link VUSampler} takes; the last is {@link VUSampler#NO_MORE_SAMPLES}.
 */
public interface VUSampleCache
{
    void cacheSamples(EngineSampleList samples);
}
