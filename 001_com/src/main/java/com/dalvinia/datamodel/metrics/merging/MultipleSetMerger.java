/*
 * Merges samples from several source sets that share an elapsed-time value into single samples of
 * the target set. Source 0 drives the scan, and a time must be present in every source before its
 * samples are combined. The combined sample comes from the SampleMerger, is added to the target,
 * and the matched samples are removed from all sources. Sources can be dropped by set id, and
 * merging then continues with the rest.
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
 * MultipleSetMerger
 * 
 */
public class MultipleSetMerger extends MetricSetMerger
    {
    public MultipleSetMerger(MetricSetDefinition set_def, IMetricSet target_set, IMetricSet[] source_sets, SampleMerger merger)
		{
        // Column of ELAPSED_TIME in the target definition; the same index is read in every source
        // sample.
        _time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_target_set = target_set;
		_source_sets = source_sets;
		_merger = merger;
		}

	public int mergeSamples()
		{
		int samples_merged = 0;
		int source_index = 0;
		ISample[] samples = new ISample[_source_sets.length];
		// With no source nothing is merged.
		next_sample:
		while(_source_sets.length > 0 && source_index < _source_sets[0].getNumberSamples())
			{
			samples[0] = _source_sets[0].getSample(source_index);
			// The elapsed time must be stored as a Long, or this cast fails.
			Long time = (Long) samples[0].getMetric(_time_index);
			for(int i = 1; i < _source_sets.length; i++)
				{
				ISample sample = _source_sets[i].findSample(_time_index, time);
				if(sample==null)
				    {
				    // not every source has this sample yet; leave it for a later merge
				    source_index++;
				    continue next_sample;
				    }
				else
				    {
				    samples[i] = sample;
				    }
				}
			ISample sample = _merger.mergeSamples(samples);
			_target_set.addSample(sample);
			// source_index is not advanced after a merge: the merged sample has just been removed
			// from source 0, so the same index is read again.
			for(int i = 0; i < _source_sets.length; i++)
				{
				_source_sets[i].removeSample(samples[i]);
				}
			samples_merged++;
			}
		return samples_merged;
		}

    public List<IMetricSet> getSourceSets()
		{
		return Arrays.asList(_source_sets);
		}

    public IMetricSet getTargetSet()
		{
		return _target_set;
		}

	@Override
	public IMetricSet removeSourceSet(MetricSetDefinition definition)
		{
		synchronized (MetricStorageService.getModificationLock())
			{
			// The last remaining source is never removed; null means nothing was removed.
			if(_source_sets.length <= 1)
				return null;
			final int setidx = findSet(definition);
			if(setidx < 0)
				return null;
			final IMetricSet removed = _source_sets[setidx];
			_source_sets = (IMetricSet[])ArrayUtils.removeIndex(_source_sets, setidx);
			return removed;
			}
		}

	/**
	 * Matches on set id and returns -1 when no source has that id.
	 */
	private int findSet(MetricSetDefinition def)
		{
		for(int idx = 0; idx < _source_sets.length; idx++)
			if(_source_sets[idx].getSetId() == def.getSetId())
				return idx;
		return -1;
		}

	private final IMetricSet _target_set;
	private IMetricSet[] _source_sets;
	private final SampleMerger _merger;
    private final int _time_index;
	}
