/*
 * Merges a standard-deviation metric by feeding every sample of the group to a
 * StandardDeviationCalculator set up with a count metric, an average metric and the metric being
 * merged, then letting the calculator write its result into the merged sample.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.collection.StandardDeviationCalculator;

public class StandardDeviationMerger implements MetricMerger
{
    /**
     * Candidate count definitions, tried in order; the first one present in the set definition is
     * used.
     */
    private final MetricDefinition _count_def[];
    private final MetricDefinition _average_def;

    public StandardDeviationMerger(MetricDefinition count_def,
                                   MetricDefinition average_def)
    {
        // The single-definition form wraps it in a one-element array.
        this(new MetricDefinition[] {count_def}, average_def);
    }

    
    public StandardDeviationMerger(MetricDefinition count_def[],
                                   MetricDefinition average_def)
    {
        _count_def = count_def;
        _average_def = average_def;
    }
    
    
    public void mergeMetric(int metric_idx, Sample[] samples,
                            Sample merged_sample, MetricSetDefinition set_def)
    {
        // An index of -1 means not found, and the idx < 0 condition stops at the first hit.
        // Example: candidates {A, B} with only B in the set gives -1 for A, then B's index, so
        // count_def becomes B; with neither present count_def stays null.
        int idx = -1;
        MetricDefinition count_def = null;
        for (int def_idx = 0; def_idx < _count_def.length && idx < 0; def_idx++)
        {
            idx = set_def.findDefinitionIndex(_count_def[def_idx]);
            if (idx >= 0)
            {
                count_def = _count_def[def_idx];
            }
        }
        // A new calculator is built on every call, because the set definition and target metric
        // differ from call to call.
        StandardDeviationCalculator calc =
            new StandardDeviationCalculator(set_def, count_def,
                                            null, _average_def,
                                            null, null,
                                            set_def.getDefinition(metric_idx));
        for (Sample sample : samples)
        {
            calc.absorb(sample);
        }
        calc.extractStandardDeviation(merged_sample);
    }

}
