/*
 * Models a tree of metric set definitions in which composite nodes hold child subsets that
 * subclasses supply through getSubsets(). The methods walk that tree depth-first in subset order
 * to find a node or its parent, gather every metric definition or set id below a node, or remove a
 * subset. Searches compare set ids and the first match wins, while removal compares with equals
 * and unlinks the match through the iterator of the list that getSubsets() returns.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CompositeMetricSetDefinition extends MetricSetDefinition
{
	static final long serialVersionUID = 7313670851009132300L;

	public CompositeMetricSetDefinition(int set_id)
	{
		super(set_id);
	}

	public CompositeMetricSetDefinition(int set_id, MetricSetDefinition def)
	{
		super(set_id, def);
	}

	public abstract List<? extends MetricSetDefinition> getSubsets();

	//---------------------------------------------------------------------------
	public MetricSetDefinition findDefinition(int set_id)
	{
		// The node itself is checked first, and each subset's id is compared before descending
		// into it. For subsets with ids [4, 7] where 7 is a composite holding 9, asking for 9
		// returns the nested node, and an id absent from the whole tree returns null.
		if (getSetId() == set_id) return this;
		for (MetricSetDefinition set_def: getSubsets())
		{
			if (set_def.getSetId() == set_id) return set_def;
			if (set_def instanceof CompositeMetricSetDefinition)
			{
				MetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinition(set_id);
				if (found != null) return found;
			}
		}
		return null;
	}

	public CompositeMetricSetDefinition findDefinitionParent(MetricSetDefinition target_def)
	{
		// The root has no parent, so asking for this node's own id yields null, as does an id
		// found nowhere below.
		if (getSetId() == target_def.getSetId()) return null;
		for (MetricSetDefinition set_def: getSubsets())
		{
			// The composite returned is the one whose direct subset list holds a node with the
			// target's id.
			if (set_def.getSetId() == target_def.getSetId()) return this;
			if (set_def instanceof CompositeMetricSetDefinition)
			{
				MetricSetDefinition found = ((CompositeMetricSetDefinition) set_def).findDefinitionParent(target_def);
				if (found != null) return (CompositeMetricSetDefinition) found;
			}
		}
		return null;
	}

	//---------------------------------------------------------------------------
	public Set<MetricDefinition> discoverAvailableDefinitions()
	{
		// 156 is only an initial capacity, and the set grows past it. A LinkedHashSet keeps
		// first-insertion order and drops duplicates.
		Set<MetricDefinition> defs = new LinkedHashSet<MetricDefinition>(156);
		addAvailableDefinitions(defs);
		return defs;
	}
	
	public void addAvailableDefinitions(Set<MetricDefinition> defs)
	{
		// This node's own definitions come first, then each subset's in subset order, recursing
		// into composite subsets.
		defs.addAll(getDefinitionList());
		for (MetricSetDefinition msd: getSubsets())
		{
			if (msd instanceof CompositeMetricSetDefinition)
				((CompositeMetricSetDefinition) msd).addAvailableDefinitions(defs);
			else
				defs.addAll(msd.getDefinitionList());
		}
	}
	
	//---------------------------------------------------------------------------
	public int getDefinitionIndex(MetricSetDefinition target_def)
	{
		// The index counts only direct subsets, not nested ones. Subsets with ids [4, 7, 9] and a
		// target id of 9 give 2, and a missing id gives -1.
		int index = 0;
		for (MetricSetDefinition set_def: getSubsets())
		{
			if (set_def.getSetId() == target_def.getSetId()) return index;
			index++;
		}
		return -1;
	}
	
	//---------------------------------------------------------------------------
	@Override
	protected void addSetIds(Set<Integer> setids)
	{
		super.addSetIds(setids);
		// Each subset adds its own ids, and composite subsets recurse through this override.
		for (MetricSetDefinition msd: getSubsets()) msd.addSetIds(setids);
	}
	
	//---------------------------------------------------------------------------
	public boolean removeSetDefinition(MetricSetDefinition msd)
	{
		List<? extends MetricSetDefinition> subsets = getSubsets();
		Iterator<? extends MetricSetDefinition> it = subsets.iterator();
		while (it.hasNext())
		{
			MetricSetDefinition subset = it.next();
			// Unlike the searches above, this match uses equals, not the set id. Only the first
			// match is removed.
			if (msd.equals(subset))
			{
				// Removal acts on the list that getSubsets() returned, and an unmodifiable list
				// throws UnsupportedOperationException here.
				it.remove();
				return true;
			}
			if (subset instanceof CompositeMetricSetDefinition)
			{
				if (((CompositeMetricSetDefinition) subset).removeSetDefinition(msd)) return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------
	@Override public boolean equals(Object o) { return super.equals(o); }
	/**
	 * Equality and hashing stay those of the superclass, so subsets add nothing to identity.
	 */
	@Override public int hashCode() { return super.hashCode(); }
}
