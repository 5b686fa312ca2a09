/*
 * Moves every sample of one source set into a target set unchanged, emptying the source on each
 * merge.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Collections;
import java.util.List;

/**
 * SingleSetMerger
 * 
 */
public class SingleSetMerger extends MetricSetMerger
    {
    public SingleSetMerger(IMetricSet target_set, IMetricSet source_set)
		{
		// Both sets are checked here, so mergeSamples never works with a null set.
		if(target_set == null)
			throw new NullPointerException("target_set");
		if(source_set == null)
			throw new NullPointerException("source_set");
		_target_set = target_set;
		_source_set = source_set;
		}

	public int mergeSamples()
		{
		int samples_merged = 0;
		// Always reads index 0, because each moved sample is removed; the loop ends once the
		// source is empty.
		while(_source_set.getNumberSamples() > 0)
			{
			ISample sample = _source_set.getSample(0);
			_target_set.addSample(sample);
			_source_set.removeSample(sample);
			samples_merged++;
			}
		return samples_merged;
		}

    @Override
    public List<IMetricSet> getSourceSets()
        {
        return Collections.singletonList(_source_set);
        }

    @Override
    public IMetricSet getTargetSet()
		{
		return _target_set;
		}

	@Override
	public IMetricSet removeSourceSet(MetricSetDefinition def)
		{
		// The only source is never removed, just as MultipleSetMerger keeps its last source; null
		// signals that nothing was removed.
		return null;
		}

	protected final IMetricSet _source_set;
	protected final IMetricSet _target_set;
	}
