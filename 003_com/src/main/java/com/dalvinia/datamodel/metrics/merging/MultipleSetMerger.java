/*
 * Merges samples that share one elapsed time across several metric sets into a single target set.
 * Each sample of the first source set is looked up by elapsed time in every other set; when all
 * sets have a match, the SampleMerger combines the group into one sample, which is added to the
 * target and removed from each source. _samples is scratch storage reused between rounds, with
 * slot i always holding the sample taken from source set i.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Arrays;
import java.util.List;

public class MultipleSetMerger extends MetricSetMerger
{
    private MetricSet _target_set;
    private MetricSet _source_sets[];
    private SampleMerger _merger;
    private Sample _samples[];
    private int _time_index;
    
    public MultipleSetMerger(MetricSetDefinition def, MetricSet target_set,
                             MetricSet source_sets[], SampleMerger merger)
    {
        // The elapsed-time column index comes from the definition once and is used both to read
        // the first set's samples and to search the others, so all source sets are read with the
        // same layout.
        _time_index = def.findDefinitionIndex(
            PredefinedMetricDefinition.ELAPSED_TIME);
        _target_set = target_set;
        _source_sets = source_sets;
        _merger = merger;
        _samples = new Sample[source_sets.length];
    }
    
    
    public int mergeSamples()
    {
        int samples_merged = 0;
        int idx = 0;
        // With no source set nothing is merged. A sample that has no match in every set stays
        // behind in its source sets.
        while (_source_sets.length > 0 && idx < _source_sets[0].getNumberSamples())
        {
            _samples[0] = _source_sets[0].getSample(idx);
            // The cast requires the elapsed-time metric to be stored as a Long; any other type
            // throws ClassCastException here.
            Long elapsed_time = (Long)_samples[0].getMetric(_time_index);
            boolean found = true;
            // The search stops at the first set without a match, since found turns false.
            for (int src_idx=1; found && src_idx < _source_sets.length;
                 src_idx++)
            {
                Sample sample = _source_sets[src_idx].findSample(_time_index,
                                                                 elapsed_time);
                if (sample == null)
                {
                    found = false;
                }
                else
                {
                    _samples[src_idx] = sample;
                }
            }
            if (!found)
            {
                // idx moves only when nothing was merged. Example: first set holds 0 s and 1 s,
                // the second only 0 s; 0 s is merged and removed, 1 s moves to index 0, finds no
                // match, idx becomes 1 and the loop ends with one merge.
                idx++;
                continue;
            }
            // The merger receives the same _samples array every round; its contents are
            // overwritten in the next round.
            Sample merged = _merger.mergeSamples(_samples);
            _target_set.addSample(merged);
            // Removing the merged samples shifts the next sample into the current index
            for (int src_idx=0; src_idx < _source_sets.length; src_idx++)
            {
                _source_sets[src_idx].removeSample(_samples[src_idx]);
            }
            samples_merged++;
        }
        return samples_merged;
    }


    public List<MetricSet> getSourceSets()
    {
        // Arrays.asList returns a fixed-size list backed by the _source_sets array.
        return Arrays.asList(_source_sets);
    }


    public MetricSet getTargetSet()
    {
        return _target_set;
    }
}
