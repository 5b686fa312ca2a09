/*
 * Moves every sample from one source set into a target set, in the source's order, leaving the
 * source empty. The protected fields are reused by subclasses such as TimeResetMerger.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Collections;
import java.util.List;

public class SingleSetMerger extends MetricSetMerger
{
    protected final MetricSet _source_set, _target_set;
    
    public SingleSetMerger(MetricSet target_set, MetricSet source_set)
    {
        // Checking both sets here lets mergeSamples use them without null checks.
        if (target_set == null)
        {
            throw new NullPointerException("target_set");
        }
        if (source_set == null)
        {
            throw new NullPointerException("source_set");
        }
        _target_set = target_set;
        _source_set = source_set;
    }
    
    
    public int mergeSamples()
    {
        int count = 0;
        // Index 0 is always taken and then removed, so the loop ends once the source is empty; the
        // count returned is 0 when it started empty.
        while (_source_set.getNumberSamples() > 0)
        {
            Sample sample = _source_set.getSample(0);
            _target_set.addSample(sample);
            _source_set.removeSample(sample);
            count++;
        }
        return count;
    }

    
    public List<MetricSet> getSourceSets()
    {
        return Collections.singletonList(_source_set);
    }

    
    public MetricSet getTargetSet()
    {
        return _target_set;
    }
}
