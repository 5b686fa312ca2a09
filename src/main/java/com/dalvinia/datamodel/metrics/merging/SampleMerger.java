package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * A helper class that manages merging a collection of samples into a single
 * sample. The set can be used to merge multiple measurements of the same metric
 * into one metric.
 */
public class SampleMerger
{
    private MetricSetDefinition _set_def;
    private MetricMerger[] _metric_mergers;


    public SampleMerger(MetricSetDefinition set_def, MetricMerger[] metric_mergers)
    {
        _set_def = set_def;
        _metric_mergers = metric_mergers;
    }


    public ISample mergeSamples(ISample[] samples)
    {
        // Width equals the definition count. Columns whose merger is null stay unset.
        ISample merged_sample = new Sample(_set_def.getNumberDefinitions());

        for (int i = 0; i < _set_def.getNumberDefinitions(); i++) {
            // The merger array is indexed by column and must hold at least one entry per
            // definition.
            MetricMerger merger = _metric_mergers[i];
            try {
                if (merger != null) {
                    merger.mergeMetric(i, samples, merged_sample, _set_def);
                }
            }
            catch (RuntimeException re) {
                // The failing metric is logged by name, then the exception is rethrown, so the
                // caller still sees it.
                Debug.log.out("Unable to merge metric " + _set_def.getDefinition(i).getName());
                throw re;
            }
        }
        return merged_sample;
    }
}
