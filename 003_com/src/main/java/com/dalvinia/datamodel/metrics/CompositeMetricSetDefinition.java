/*
 * A metric set definition that owns a tree of nested subset definitions, which subclasses expose
 * through getSubsets. The search, collection and removal methods walk that tree depth first in
 * subset order, recursing only into subsets that are themselves composites. Lookups match by set
 * id, while removal matches by equals.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CompositeMetricSetDefinition extends MetricSetDefinition
{
	public CompositeMetricSetDefinition(int setid)
	{
		super(setid);
	}

	public CompositeMetricSetDefinition(int setid, MetricSetDefinition parent)
	{
		super(setid, parent);
	}

	/**
	 * Returns the MetricSetDefinition with the specified setid (this one or
	 * a nested subset), or null, if no such definition can be found.
	 **/
	public MetricSetDefinition findDefinition(int setid)
	{
		// is it this set?
		if (getSetId() == setid)
			return this;

		// Each child is checked and then searched recursively before the next child is tried, so a
		// match nested under an earlier child wins over a later direct child.
		for (MetricSetDefinition subset : getSubsets())
		{
			if (subset.getSetId() == setid)
			{
				return subset;
			}
			else if (subset instanceof CompositeMetricSetDefinition)
			{
				MetricSetDefinition recursive_result =
					((CompositeMetricSetDefinition)subset).findDefinition(setid);
				if (recursive_result != null)
					return recursive_result;
			}
		}
		return null;
	}

	public abstract List<? extends MetricSetDefinition> getSubsets();

	/**
	 * Returns a reference to the CompositeMetricSetDefinition that
	 * directly owns the specified <code>setdef</code>, or null if no such
	 * MetricSetDefinition tree can be found.
	 **/
	public CompositeMetricSetDefinition findDefinitionParent(MetricSetDefinition setdef)
	{
		// this set itself has no parent here
		if (getSetId() == setdef.getSetId())
			return null;
		
		// Returns this when the target is a direct child; otherwise it returns the parent found
		// deeper in the tree. Matching is by set id, so any definition with the same id counts.
		for (MetricSetDefinition subset : getSubsets())
		{
			if (subset.getSetId() == setdef.getSetId())
			{
				return this;
			}
			else if (subset instanceof CompositeMetricSetDefinition)
			{
				CompositeMetricSetDefinition recursive_result =
					((CompositeMetricSetDefinition)subset).findDefinitionParent(setdef);
				if (recursive_result != null)
					return recursive_result;
			}
		}
		return null;
	}


	public Set<MetricDefinition> discoverAvailableDefinitions()
	{
		// The linked set drops definitions that were already added and keeps first-seen order,
		// starting with this set's own definitions.
		LinkedHashSet<MetricDefinition> retval = new LinkedHashSet<MetricDefinition>(152);
		addAvailableDefinitions(retval);
		return retval;
	}

	public void addAvailableDefinitions(Set<MetricDefinition> target)
	{
		target.addAll(getDefinitionList());

		for (MetricSetDefinition subset : getSubsets())
		{
			if (subset instanceof CompositeMetricSetDefinition)
			{
				CompositeMetricSetDefinition sub = (CompositeMetricSetDefinition) subset;
				sub.addAvailableDefinitions(target);
			}
			else
			{
				target.addAll(subset.getDefinitionList());
			}
		}
	}

	/**
	 * Gives the target's position among the direct subsets only, matched by set id. Nested sets
	 * are not searched, so a target found only in a nested set gives -1.
	 */
	public int getDefinitionIndex(MetricSetDefinition setdef)
	{
		int i = 0;
		for (MetricSetDefinition subset : getSubsets())
		{
			if (subset.getSetId() == setdef.getSetId())
				return i;
			i++;
		}
		return -1;
	}

	protected void addSetIds(Set<Integer> into)
	{
		super.addSetIds(into);
		for (MetricSetDefinition subset : getSubsets())
		{
			// Each subset's own addSetIds runs, so composite subsets also add the ids of their
			// subsets.
			subset.addSetIds(into);
		}
	}

	public boolean removeSetDefinition(MetricSetDefinition setdef)
	{
		for (Iterator<? extends MetricSetDefinition> iter = getSubsets().iterator(); iter.hasNext();)
		{
			MetricSetDefinition existing = iter.next();
			if (setdef.equals(existing))
			{
				// iter.remove edits the list returned by getSubsets, so this needs that list to be
				// the stored, modifiable one. Only the first match found depth first is removed.
				iter.remove();
				return true;
			}
			else if (existing instanceof CompositeMetricSetDefinition)
			{
				CompositeMetricSetDefinition cmsd = (CompositeMetricSetDefinition) existing;
				if (cmsd.removeSetDefinition(setdef))
					return true;
			}
		}
		return false;
	}

	static final long serialVersionUID = 7313670851009132300L;
    public boolean equals(Object o)
    {
        return super.equals(o);
    }
    public int hashCode()
    {
        return super.hashCode();
    }
}
