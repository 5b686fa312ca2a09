/*
 * Merges samples that share an elapsed time across several source sets into a target set,
 * producing one merged sample per common time. The first source drives the pass: each of its
 * samples is looked up by time in every other source, and only when all hold a match are the
 * samples merged and added to the target. Matched samples are then removed from every source, so
 * unmatched samples stay in their sources. Source sets can be dropped by definition under the
 * shared modification lock, as long as at least one remains.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.Arrays;
import java.util.List;

/**
 * This class manages merging samples from multiple source sets & sample mergers
 * into a single target set.
 */
public class MultipleSetMerger extends MetricSetMerger
{
    private final IMetricSet _target_set;
    private IMetricSet[] _source_sets;
    private final SampleMerger _merger;
    /**
     * Found in set_def once and used as the time column for every source set.
     */
    private final int _time_index;


    public MultipleSetMerger(MetricSetDefinition set_def, IMetricSet target_set,
                             IMetricSet[] source_sets, SampleMerger merger)
    {
        _time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _target_set = target_set;
        _source_sets = source_sets;
        _merger = merger;
    }


    public int mergeSamples()
    {
        int source_index = 0;
        int samples_merged = 0;
        // samples[i] holds the sample from source i for the current time; its length is fixed from
        // the source count when the call starts.
        ISample[] samples = new ISample[_source_sets.length];
        // The bound is re-read each pass because matched samples are removed from the first
        // source. The index advances only past samples left unmatched. With no source nothing is
        // merged.
        while (_source_sets.length > 0 && source_index < _source_sets[0].getNumberSamples()) {
            samples[0] = _source_sets[0].getSample(source_index);
            // The elapsed-time value must be a Long or this cast throws.
            Long time = (Long) samples[0].getMetric(_time_index);

            ISample sample;
            boolean matched = true;
            // Example: with three sources and the first source at time T, a merge needs a sample
            // at T in sources 1 and 2; if source 2 has none, the first source's sample stays put
            // and the index moves past it.
            for (int i = 1; i < _source_sets.length; i++) {
                sample = _source_sets[i].findSample(_time_index, time);
                if (sample == null) {
                    source_index++;
                    matched = false;
                    break;
                }
                samples[i] = sample;
            }
            if (!matched) {
                continue;
            }

            sample = _merger.mergeSamples(samples);
            _target_set.addSample(sample);

            // Merged samples are removed from their sources, so the same
            // index now refers to the next unmerged sample.
            for (int i = 0; i < _source_sets.length; i++) {
                _source_sets[i].removeSample(samples[i]);
            }

            samples_merged++;
        }
        // Counts merged samples added to the target; 0 when there are no sources or no time common
        // to all.
        return samples_merged;
    }


    public List<IMetricSet> getSourceSets()
    {
        // The list is a view of the current array, so a later removeSourceSet, which assigns a new
        // array, is not seen through it.
        return Arrays.asList(_source_sets);
    }


    public IMetricSet getTargetSet()
    {
        return _target_set;
    }


    public IMetricSet removeSourceSet(MetricSetDefinition definition)
    {
        synchronized (MetricStorageService.getModificationLock()) {
            // The last remaining source is never removed; null means nothing was removed, as it
            // also does when no set matches.
            if (_source_sets.length <= 1) {
                return null;
            }
            int setidx = findSet(definition);
            if (setidx < 0) {
                return null;
            }
            IMetricSet removed = _source_sets[setidx];
            _source_sets = ArrayUtils.removeIndex(_source_sets, setidx);
            return removed;
        }
    }


    /**
     * Returns the index of the first source whose set id equals the definition's, or -1 when none
     * does.
     */
    private int findSet(MetricSetDefinition def)
    {
        for (int idx = 0; idx < _source_sets.length; idx++) {
            if (_source_sets[idx].getSetId() == def.getSetId()) {
                return idx;
            }
        }
        return -1;
    }
}
