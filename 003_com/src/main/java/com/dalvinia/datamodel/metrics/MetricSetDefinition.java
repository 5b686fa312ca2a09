package com.dalvinia.datamodel.metrics;

import com.dalvinia.monitoring.CounterDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Ordered metric definitions of one set. A definition's position is its metric index inside each
 * Sample of the matching MetricSet. Equality is identity.
 */
public class MetricSetDefinition implements Serializable
{
    public MetricSetDefinition(int set_id)
    {
        _set_id = set_id;
        _metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>());
    }

    public MetricSetDefinition(int set_id, MetricSetDefinition definition)
    {
        _set_id = set_id;
        _description = definition._description;
        _name = definition._name;
        // Copies the list, so later additions or removals in either definition do not affect the
        // other.
        _metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>(definition.getDefinitionList()));
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Get a list of MetricDefinitions that corresponds to the indices of scalar
     * values present in samples of this set, in order.
     * 
     * <i>Note that no guarantee is made concerning the stability of this
     * index</i>.
     * 
     * @return A NON-<b>MODIFIABLE</b> list of the scalar values present in this
     *         set
     */
    public List<MetricDefinition> getDefinitionList()
    {
        // The view wraps _metrics and is not a copy, so it reflects later additions and removals.
        if (_external_list == null)
        {
            _external_list = Collections.unmodifiableList(_metrics);
        }

        return _external_list;
    }

    /**
     * Return the unique set identifier for this set
     */
    public int getSetId()
    {
        return _set_id;
    }

    /**
     * Add the specified scalar metric definition to the set.
     */
    public void addDefinition(MetricDefinition def)
    {
        _metrics.add(def);
    }

    /**
     * Return the number of scalar metric definitions associated with this
     * metric set
     */
    public int getNumberDefinitions()
    {
        return _metrics.size();
    }

    /**
     * Return the metric definition that corresponds to the specified index.
     * Returns null if the index is out of range.
     */
    public MetricDefinition getDefinition(int index)
    {
        // Any out-of-range index, including a negative one, yields null.
        try
        {
            return _metrics.get(index);
        }
        catch (IndexOutOfBoundsException ex)
        {

        }
        return null;
    }

    /**
     * Find the index associated with the specified metric definition. Returns -1
     * if not found.
     */
    public int findDefinitionIndex(MetricDefinition definition)
    {
        return _metrics.indexOf(definition);
    }

    public boolean hasMetric(MetricDefinition definition)
    {
        return (_metrics.indexOf(definition) >= 0);
    }

    protected void addSetIds(Set<Integer> set_ids)
    {
        set_ids.add(_set_id);
    }

    /**
     * Subclasses contribute further ids through addSetIds. The TreeSet returns them ascending and
     * without duplicates.
     */
    public final Set<Integer> getSetIds()
    {
        TreeSet<Integer> retval = new TreeSet<Integer>();
        addSetIds(retval);
        return retval;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity equality, consistent with identityHashCode below.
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
        String string = getName();

        if (string != null)
        {
            return string;
        }
        else
        {
            return super.toString();
        }
    }

    /**
     * Add a new metric into the metrics set and update the data set to reflect
     * the new array.
     * 
     * @param def The metric definition to be added.
     * @param metric_set the metric set who's values need to change
     * @param values the new metric array that should be added to the set. The
     *            necessity for the metric to be ordered correctly is the
     *            responsability of the caller
     * 
     */
    public void addMetric(final PredefinedMetricDefinition def, final MetricSet metric_set, final List values)
    {
        // Samples are expanded first, so the new values sit at the index the definition takes when
        // appended. If the size check in expand throws, the definitions are left unchanged.
        metric_set.expand(values);

        _metrics.add(def);
    }

    /**
     * Remove a metric from the model. This will also remove the metrics values
     * from the samples available.
     * 
     * @param metricSet the metric set who's values need to change
     * @param index the index of the metric that should be removed.
     */
    public void removeMetric(final MetricSet metricSet, final int index)
    {
        // The sample column is trimmed before the definition is removed, keeping sample metrics
        // aligned with definition indices.
        metricSet.trim(index);

        _metrics.remove(index);
    }

    /**
     * Trim this definition so that it only contains the passed set of
     * definitions.
     * 
     * @param metric_definitions All metric definitions that we are to contain.
     * @param metric_set the set to whom these metric definitions belong to.
     */
    public void removeDefinitionsExcept(final List<? extends CounterDescriptor> metric_definitions,
                                        final MetricSet metric_set)
    {
        // Iterates over a copy because removeMetric changes the list. The index is looked up again
        // on each pass, since earlier removals shift later positions.
        final MetricDefinition[] definitions = getDefinitionList().toArray(new MetricDefinition[0]);

        for (final MetricDefinition definition : definitions)
        {
            boolean found = false;
            final int index = findDefinitionIndex(definition);

            for (final CounterDescriptor metric_definition : metric_definitions)
            {
                found |= getDefinition(index).equals(metric_definition.getMetricDefinition());
            }

            if (!found)
            {
                removeMetric(metric_set, index);
            }
        }
    }

    private transient volatile List<MetricDefinition>	_external_list	= null;

    private String										_name;
    private String										_description;
    private final int									_set_id;
    private final List<MetricDefinition>				_metrics;

    static final long									serialVersionUID	= 7616762039155657832L;

}
