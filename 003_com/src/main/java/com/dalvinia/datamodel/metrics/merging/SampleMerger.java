/*
 * Combines a group of samples into one new sample, metric by metric, handing each column to the
 * MetricMerger at the same index. The merger array runs parallel to the definition's metrics;
 * where an entry is null, nothing writes that metric of the result.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class SampleMerger
{
    private MetricSetDefinition _set_def;
    private MetricMerger _metric_mergers[];
    
    public SampleMerger(MetricSetDefinition set_def,
                        MetricMerger metric_mergers[])
    {
        _set_def = set_def;
        _metric_mergers = metric_mergers;
    }
    
    
    public Sample mergeSamples(Sample samples[])
    {
        Sample merged_sample = new Sample(_set_def.getNumberDefinitions());
        // The loop is bounded by the definition's count, so _metric_mergers must have at least
        // that many entries.
        for (int idx=0; idx < _set_def.getNumberDefinitions(); idx++)
        {
            MetricMerger metric_merger = _metric_mergers[idx];
            try
            {
                if (metric_merger != null)
                {
                    metric_merger.mergeMetric(idx, samples, merged_sample,
                                              _set_def);
                }
            }
            catch (RuntimeException re)
            {
                // The failing metric's name is logged and the same exception is rethrown, so
                // callers still see the failure.
                Debug.log.out("Unable to merge metric " +
                              _set_def.getDefinition(idx).getName());
                throw re;
            }
        }
        return merged_sample;
    }
}
