package com.dalvinia.datamodel.metrics;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Describes a set of metrics that is recorded
 * while a load test is performed.
 *
 */
public class MetricSetDefinition implements Serializable
{
	public MetricSetDefinition(int set_id)
	{
		_set_id = set_id;
		// Synchronized so definitions can be added and read from different threads.
		_metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>());
	}

	public MetricSetDefinition(int set_id,
		MetricSetDefinition def)
	{
		_set_id = set_id;
		_description = def._description;
		_name = def._name;
		// The copy gets a new id and its own list, but shares the MetricDefinition objects.
		_metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>(
			def.getDefinitionList()));
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		// trim whitespace
		_name = StringUtils.trimChars(name, StringUtils.WHITESPACE);
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public List<MetricDefinition> getDefinitionList()
	{
		// This is an unmodifiable view, not a copy, so later adds and removes show through it.
		if (_external_list == null) {
			_external_list =
				Collections.unmodifiableList(_metrics);
		}
		return _external_list;
	}

	public int getSetId()
	{
		return _set_id;
	}

	public void addDefinition(MetricDefinition set_def)
	{
		_metrics.add(set_def);
	}

	public int getNumberDefinitions()
	{
		return _metrics.size();
	}

	/**
	 * Returns the metric for a particular index or <code>null</code> if there
	 * is no metric for that index.
	 *
	 * @param index
	 */
	public MetricDefinition getDefinition(int index)
	{
		// An out-of-range index, including a negative one, returns null instead of throwing.
		try {
			return _metrics.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns the index of given metric definition, or -1 if not found.
	 */
	public int findDefinitionIndex(MetricDefinition def)
	{
		return _metrics.indexOf(def);
	}

	/**
	 * Returns true if this set contains the given metric.
	 */
	public boolean hasMetric(MetricDefinition def)
	{
		if (_metrics.indexOf(def) >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Adds the set id of this metric set definition to the given set. If this
	 * metric set contains other metric sets, their IDs are also added.
	 */
	protected void addSetIds(Set<Integer> setids)
	{
		// Subclasses extend this to add the ids of their contained sets.
		setids.add(_set_id);
	}

	/**
	 * Returns the complete list of ids for all metric sets in the hierarchy
	 * below this metric set.
	 */
	public final Set<Integer> getSetIds()
	{
		// A TreeSet returns the ids in ascending order without duplicates.
		final Set<Integer> ids = new TreeSet<Integer>();
		addSetIds(ids);
		return ids;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is identity, so two definitions with the same metrics are still distinct.
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}

	@Override
	public String toString()
	{
		String name = getName();
		if (name == null) {
			name = super.toString();
		}
		return name;
	}

	/**
	 * Adds a new metric instance to an existing metric set. The samples of
	 * the metric set are expanded with the given values.
	 *
	 * @param metric_def   Metric definition of the new metric
	 * @param metric_set   Metric set to be modified
	 * @param values		The samples used to populate the new metric.
	 */
	@SuppressWarnings("unchecked")
	public void addMetric(PredefinedMetricDefinition metric_def,
		IMetricSet metric_set, List values)
	{
		// Expand the samples first: if the value count is wrong this throws, and the definition
		// list stays unchanged.
		metric_set.expand(metric_def, values);

		// all is well, proceed with the add operation
		_metrics.add(metric_def);
	}

	/**
	 * Removes a metric instance from an existing metric set.
	 * @param metric_set  The metric set to modify.
	 * @param metric_index The index of the metric to be removed.
	 */
	public void removeMetric(IMetricSet metric_set, int metric_index)
	{
		// We need to shift all records in the metric set
		metric_set.trim(metric_index);

		// Delete the metric with the given index
		_metrics.remove(metric_index);
	}

	/**
	 * Removes any metric definitions from the metric set that don't match
	 * one of the given counter descriptors.
	 */
	public void removeDefinitionsExcept(List<? extends CounterDescriptor>
											metric_definitions,
										IMetricSet metric_set)
	{
		// Iterate over an array copy, because removeMetric shrinks _metrics during the loop.
		for (MetricDefinition md :
			getDefinitionList().toArray(new MetricDefinition[0])) {
			boolean is_license_independent = false;
			// The index is looked up again for each definition, because earlier removals shift it.
			int index = findDefinitionIndex(md);
			for (final CounterDescriptor metric_def : metric_definitions) {
				// A single matching descriptor is enough to keep the definition.
				is_license_independent |=
					getDefinition(index).
						equals(metric_def.getMetricDefinition());
			}

			// remove the definitions that matched no descriptor
			if (!is_license_independent) {
				removeMetric(metric_set, index);
			}
		}
	}

	private transient volatile List<MetricDefinition> _external_list = null;

	private String _name;
	private String _description;

	private final int _set_id;

	private final List<MetricDefinition> _metrics;

	static final long serialVersionUID = 7616762039155657832L;
}
