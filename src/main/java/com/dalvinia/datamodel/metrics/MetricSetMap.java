package com.dalvinia.datamodel.metrics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps metric set IDs to metric sets, and provides operations that are
 * appropriate to do on the metric map not on an individual metric set.
 */
public class MetricSetMap implements Serializable
{
	public MetricSetMap()
	{
		// nothing to do
	}

	/**
	 * Tracks the specified maximum number of samples, or null for unlimited.
	 *
	 * @see {@link IMetricSet#setSampleWindowSize}
	 */
	public void setSampleWindowSize(Integer sample_window_size)
	{
		// Only sets put after this call get the new window; transient, so it is null (unlimited)
		// after deserialization.
		_sample_window_size = sample_window_size;
	}

	/**
	 * Sets the metric set associated with the given id.
	 */
	public void putSet(int id, IMetricSet set)
	{
		// A null set is stored as a placeholder; removeSets relies on this.
		_set_map.put(id, set);
		if (set != null) {
			set.setSampleWindowSize(_sample_window_size);
		}
	}

	/**
	 * Finds the set with the given id.
	 */
	public IMetricSet getSet(int id)
	{
		try {
			return _set_map.get(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the number of metric sets in this set map.
	 */
	public int getNumberOfSets()
	{
		return _set_map.size();
	}

	/**
	 * Creates any missing metric sets for the given set hierarchy.
	 * Sets that already exist are left unchanged, so this method can be
	 * called repeatedly for the same hierarchy.
	 */
	public void prepareSets(final MetricSetDefinition set_def)
	{
		final int id = set_def.getSetId();

		// Absent ids and null placeholders both yield null, so a removed set is recreated.
		if (getSet(id) == null) {
			putSet(id, new MetricSet(set_def));
		}

		if (set_def instanceof CompositeMetricSetDefinition) {
			for (final MetricSetDefinition subset : 
				((CompositeMetricSetDefinition) set_def).getSubsets()) {
				prepareSets(subset);
			}
		}
	}

	/**
	 * Removes the given metric set hierarchy.
	 *
	 * @return the set of removed metric sets so that they can be restored.
	 */
	public Set<IMetricSet> removeSets(final MetricSetDefinition set_def)
	{
		final Set<IMetricSet> removed = new HashSet<IMetricSet>();
		removeSets(set_def, removed);
		return removed;
	}

	private void removeSets(final MetricSetDefinition set_def,
		Collection<IMetricSet> removed)
	{
		final int id = set_def.getSetId();
		if (_set_map.containsKey(id)) {
			// The id stays mapped to null rather than being removed, so getSetIds still lists it.
			// Absent ids are not added.
			final IMetricSet old = _set_map.put(id, null);
			if (old != null) {
				removed.add(old);
			}
		}

		if (set_def instanceof CompositeMetricSetDefinition) {
			for (final MetricSetDefinition subset : 
				((CompositeMetricSetDefinition) set_def).getSubsets()) {
				removeSets(subset, removed);
			}
		}
	}

	/**
	 * Restores the given metric sets, returning existing metric sets.
	 */
	public Set<IMetricSet> restoreSets(Set<IMetricSet> removed)
	{
		final Set<IMetricSet> existing = new HashSet<IMetricSet>();
		for (final IMetricSet ms : removed) {
			// Each displaced set is returned so the caller can swap it back.
			final IMetricSet swapped = _set_map.put(ms.getSetId(), ms);
			if (swapped != null) {
				existing.add(swapped);
			}
		}
		return existing;
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream instream)
		throws ClassNotFoundException, IOException
	{
		// Older streams carry the sets as the _metric_sets list.
		instream.defaultReadObject();

		// convert the deprecated list form into the id map
		if (_metric_sets != null) {
			final Map<Integer, IMetricSet> new_set_map =
				Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());
			for (int i = 0; i < _metric_sets.size(); i++) {
				final IMetricSet set = _metric_sets.get(i);
				if (set != null) {
					// Null entries are skipped. A later set with the same id replaces an earlier
					// one.
					new_set_map.put(set.getSetId(), set);
				}
			}
			_set_map = new_set_map;
			_metric_sets = null;
		}
	}

	/**
	 * Removes empty data sets. Return the number of sets removed.
	 */
	public int pruneEmptySets()
	{
		final int starting_size = _set_map.size();
		// Building a new map also drops the null placeholders left by removeSets.
		final Map<Integer, IMetricSet> new_set_map =
			Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());
		for (int id : _set_map.keySet()) {
			final IMetricSet set = _set_map.get(id);
			if (set != null && set.getNumberSamples() > 0) {
				new_set_map.put(id, set);
			}
		}
		_set_map = new_set_map;
		// Example: 5 entries, 2 empty sets and 1 null gives 3.
		return starting_size - _set_map.size();
	}
	
	public Set<Integer> getSetIds()
	{
		// A live key view of the map that also includes ids mapped to null.
		return _set_map.keySet();
	}

	private transient Integer _sample_window_size = null;

	private Map<Integer, IMetricSet> _set_map =
		Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());

	@Deprecated
	private List<IMetricSet> _metric_sets;

	private static final long serialVersionUID = 16473059555344382L;
}
