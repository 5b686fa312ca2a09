package com.dalvinia.datamodel.metrics;

import com.dalvinia.util.SparseArrayList;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MetricSets indexed by set id in a sparse list.
 */
public class MetricSetMap implements Serializable
{
    public MetricSetMap()
    {
    }

    /**
     * Set the number of most recent samples that will be available through each
     * MetricSet. Once the sample window is exceeded, old samples will be purged
     * from the sample sets.
     * 
     * @param sample_window_size maximum dataset's sample points. Use 0 when
     *            collecting all samples, or if duplication of the samples kept
     *            elsewhere.
     */
    public void setSampleWindowSize(int sample_window_size)
    {
        // Applies only to sets put after this call. Sets already in the map keep their window.
        _sample_window_size = sample_window_size;
    }

    public int getSampleWindowSize()
    {
        return _sample_window_size;
    }

    /**
     * Associate the MetricSet with the specified identifier 'id'. The id is
     * assumed to be unique, i.e., it is not checked for duplicates.
     */
    public void putSet(int id, MetricSet metric_set)
    {
        // Replaces whatever set occupied the id. Passing null clears the slot.
        _metric_sets.set(id, metric_set);

        if (metric_set != null)
        {
            metric_set.setSampleWindowSize(_sample_window_size);
        }
    }

    public MetricSet getSet(int set_id)
    {
        // Any failure to look up the id, including a missing slot, yields null.
        MetricSet retval = null;

        try
        {
            retval = _metric_sets.get(set_id);
        }
        catch (Exception ex)
        {

        }

        return retval;
    }

    public int getNumberOfSets()
    {
        return _metric_sets.size();
    }

    /**
     * Recursively populate the current container with metric sets already built
     * up. The caller is asserting that the metric definitions have already been
     * added into the set_defs.
     * 
     * @param def a root of the metric set definition for which we intend to
     *            populate a set for each and every metric set contained in it.
     */
    public void prepareSets(MetricSetDefinition def)
    {
        int id = def.getSetId();

        // An existing set is kept, so calling this again does not discard collected samples.
        if (getSet(id) == null)
        {
            putSet(id, new MetricSet(def));
        }

        if (def instanceof CompositeMetricSetDefinition)
        {
            for (MetricSetDefinition sub_def : ((CompositeMetricSetDefinition) def).getSubsets())
            {
                prepareSets(sub_def);
            }
        }
    }

    /**
     * Recursively remove metric sets contained in a MetricSetDefinition. The
     * caller is asserting that the metric definitions have already been added
     * into the MetricSetDefinition.
     * 
     * @param def a root of the metric set definitions for which we intend to
     *            remove their sets.
     */
    public Set<MetricSet> removeSets(MetricSetDefinition def)
    {
        HashSet<MetricSet> removed_sets = new HashSet<MetricSet>();
        removeSets(def, removed_sets);
        return removed_sets;
    }

    private void removeSets(MetricSetDefinition def, Collection<MetricSet> removed_sets)
    {
        int id = def.getSetId();

        // Ids at or beyond the list size hold no set, so there is nothing to clear.
        if (id < _metric_sets.size())
        {
            MetricSet removed_set = _metric_sets.set(id, null);
            if (removed_set != null)
            {
                removed_sets.add(removed_set);
            }
        }

        if (def instanceof CompositeMetricSetDefinition)
        {
            for (MetricSetDefinition sub_def : ((CompositeMetricSetDefinition) def).getSubsets())
            {
                removeSets(sub_def, removed_sets);
            }
        }
    }

    /**
     * Restore previously saved sets
     * 
     * @return Any previously undeleted sets from this mapping.
     * 
     */
    public Set<MetricSet> restoreSets(Set<MetricSet> old_sets)
    {
        Set<MetricSet> return_sets = new HashSet<MetricSet>();

        for (MetricSet old_set : old_sets)
        {
            // set returns the previous occupant. A non-null value is a set placed there since the
            // removal, and it is returned as displaced.
            MetricSet undeleted_set = _metric_sets.set(old_set.getSetId(), old_set);
            if (undeleted_set != null)
            {
                return_sets.add(undeleted_set);
            }
        }

        return return_sets;
    }

    /**
     * The maximum size of a data set's sample. Defaults to 0, meaning no limit
     * is present.
     */
    private transient int				_sample_window_size	= 0;
    private final List<MetricSet>		_metric_sets		= Collections.synchronizedList(new SparseArrayList<MetricSet>());

    private static final long			serialVersionUID	= 16473059555344382L;
}
