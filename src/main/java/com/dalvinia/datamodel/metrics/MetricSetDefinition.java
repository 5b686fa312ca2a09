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
 * Definition of a {@link MetricSet}.
 * <p>The definition specifies a list of {@link MetricDefinition MetricDefinitions},
 * and which set id that content will be recorded under in a {@link MetricSetMap}.
 *
 */
public class MetricSetDefinition implements Serializable
{
 /**
  * Create a new MetricDefinitionSet using a particular (constant) set id.
  */
 public MetricSetDefinition(int set_id)
 {
  _set_id = set_id;
  _metrics = Collections.synchronizedList(new ArrayList<MetricDefinition>());
 }

 /**
  * Copy an existing {@link MetricSetDefinition} and instantiate it at the specified set id
  *
  * @param set_id the id to use for this new MetricSetDefinition
  * @param def the definition to copy
  */
 public MetricSetDefinition(int set_id, MetricSetDefinition def)
 {
  _set_id = set_id;
  _description = def._description;
  _name = def._name;
  // The definitions are copied, so later changes to def do not affect this definition.
  _metrics = Collections.synchronizedList(new ArrayList<>(def.getDefinitionList()));
 }

 /**
  * Set the name of the MetricSetDefinition as represented to users.
  * <p>
  * Surrounding whitespace is trimmed from the name.</p>
  * @param name the name of a this MetricSetDefinition
  */
 public void setName(String name)
 {
  _name=StringUtils.trimChars(name,StringUtils.WHITESPACE);
 }
 
 /**
  * Return a friendly name for users of the MetricDefinition.
  * <p>
  * The name of the need not be suitable for unique identification of this
  * definition.</p>
  *
  * @return the name of this MetricSetDefinition, may be <code>null</code>.
  */
 public String getName()
 {
  return _name;
 }
 
 /**
  * Set the description for the definition
  *
  * @param description (optional)
  */
 public void setDescription(String description)
 {
  _description=description;
 }
 
 /**
  * get the description of the MetricDefinitionSet, may be <code>null</code>.
  *
  */
 public String getDescription()
 {
  return _description;
 }

 /**
  * Return the list of {@link MetricDefinition MetricDefintions}
  * which comprise this set definition in an order which is consistent
  * with the ordering of the underlying metric data.
  *
  */
 public List<MetricDefinition> getDefinitionList()
 {
  // not synchronized; the unmodifiable view is created lazily
  if (_external_list==null)
  {
   // The view wraps the live _metrics list, so it reflects later adds and removes. If two threads
   // race here, each creates a view over the same list.
   _external_list = Collections.unmodifiableList(_metrics);
  }
  return _external_list;
 }

 /**
  * Return the set id of this definition.
  */
 public int getSetId()
 {
  return _set_id;
 }

 /**
  * Add a metric definition onto the end of this set definition.
  */
 public void addDefinition(MetricDefinition set_def)
 {
  _metrics.add(set_def);
 }

 /**
  * Return the total number of metrics in this definition.
  */
 public int getNumberDefinitions()
 {
  return _metrics.size();
 }

 /**
  * Return the metric definition at the specified metric id, or <code>null</code> if out of range
  *
  */
 public MetricDefinition getDefinition(int index)
 {
  MetricDefinition mdef = null;
  try
  {
   // Any out-of-range index, negative ones included, yields null.
   mdef = _metrics.get(index);
  }
  catch (IndexOutOfBoundsException ioobe)
  {
   // do nothing, returns null
  }
  return mdef;
 }

 /**
  * Find the index of a particular metric definition
  * @param def the definition to find
  * @return the index of the definition, or -1 if it is not in this set definition
  */
 public int findDefinitionIndex(MetricDefinition def)
 {
  return _metrics.indexOf(def);
 }

 /**
  * Test whether this definition contains a given metric.
  */
 public boolean hasMetric( MetricDefinition def)
 {
  return _metrics.indexOf(def) >= 0;
 }

 /**
  * Add the <code>MetricSet</code> ids within this <code>MetricSetDefinition</code>
  * onto the supplied list
  *
  * @param setids a <code>Set</code> to accumulate all of the set ids into.
  */
 protected void addSetIds( Set<Integer> setids )
 {
  // Overridable, so a subclass can add further ids to the set.
  setids.add(_set_id);
 }

 /**
  * Return the sorted <code>Set</code> of ids collected by {@link #addSetIds(Set)}
  */
 public final Set<Integer> getSetIds()
 {
  // A TreeSet returns the ids in ascending order.
  Set<Integer> ids = new TreeSet<>();
  addSetIds(ids);
  return ids;
 }

 @Override
public boolean equals(Object o)
 {
  return super.equals(o);
 }

 @Override
public int hashCode()
 {
  // Equality is identity. Two definitions with the same id and metrics are still distinct keys.
  return System.identityHashCode(this);
 }
 
 @Override
public String toString()
 {
  String name = getName();
  if (name == null)
   name = super.toString();
  return name;
 }

 /**
  * Add a metric into the metric set definition and metric set.
  * @param metric_def the definition of the metric to be added.
  * @param metric_set the metric set to add the metric values to.
  * @param values the values of the metric.
  */
 public void addMetric(PredefinedMetricDefinition metric_def,
                       IMetricSet metric_set,
                       List values)
 {
  // The samples are expanded first, so a size mismatch throws before the definition list changes.
  metric_set.expand(metric_def,
                    values);
  _metrics.add(metric_def);
 }

 /**
  * Remove a metric from the metric set definition and metric set.
  * @param metric_set the metric set to remove the metric values from.
  * @param metric_index the index of the metric set to remove from the metric set.
  */
 public void removeMetric(IMetricSet metric_set,
                          int metric_index)
 {
  // remove the samples for this metric, remove the metric definition
  // from this metric set definition.
  metric_set.trim(metric_index);
  // This is remove(int), by position, keeping metric indexes aligned with the trim above.
  _metrics.remove(metric_index);
 }

 /**
  * Remove any metric definitions which are not found within the supplied
  * set of metric definitions
  * @param metric_definitions collection of definitions which should remain
  * @param metric_set the metric set to remove the metric values from
  */
 public void removeDefinitionsExcept(List<? extends CounterDescriptor> metric_definitions, IMetricSet metric_set)
 {
  // Iterates over an array snapshot because removeMetric changes the list. The index is looked up
  // again on each pass since earlier removals shift positions: removing index 1 moves the old
  // index 2 to 1.
  MetricDefinition[] mds = getDefinitionList().toArray(new MetricDefinition[0]);

  for (MetricDefinition md : mds)
  {
   boolean is_license_independent = false;
   int i = findDefinitionIndex(md);
   for (CounterDescriptor metric_def : metric_definitions)
   {
    // A definition is kept if any descriptor's definition equals it.
    is_license_independent |= getDefinition(i).equals(metric_def.getMetricDefinition());
   }
   if (!is_license_independent)
   {
    removeMetric(metric_set, i);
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
