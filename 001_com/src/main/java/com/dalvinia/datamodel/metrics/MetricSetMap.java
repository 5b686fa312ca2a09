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
 * A dataset of {@link MetricSet MetricSets},
 * which correspond to a particular
 * {@link MetricSetDefinition}
 *
 */
public class MetricSetMap implements Serializable
{

 public MetricSetMap()
 {
  super();
 }

 public void setSampleWindowSize(Integer sample_window_size) {
  // Applies only to sets put afterwards; sets already in the map keep their window.
  _sample_window_size = sample_window_size;
 }
 
 public void putSet(final int id, final IMetricSet set)
 {
  // A null set may be stored; the key then stays present with no set, like a removed set.
  _set_map.put( id , set );
  if (set!=null)
   set.setSampleWindowSize(_sample_window_size);
 }

 public IMetricSet getSet( int metric_set_id )
 {
  IMetricSet set = null;
  try
  {
   set = _set_map.get(metric_set_id);
  }
  catch (Exception e)
  {
   // do nothing, and return null
  }
  return set;
 }

 /**
  * Return the number of sets in the MetricSetMap
  */
 public int getNumberOfSets()
 {
  return _set_map.size();
 }

 /**
  * Prepare a recursive set definition for use, including making a
  * MetricSet corresponding to the root id if it doesn't exist in this collection of sets
  *
  *@param set_def
  */
 public void prepareSets(MetricSetDefinition set_def)
 {
  int id = set_def.getSetId();
  // Both absent ids and ids whose set was removed give null here, so either gets a fresh set.
  if (getSet(id)==null)
  {
   putSet(id,new MetricSet(set_def));
  }
  if (set_def instanceof CompositeMetricSetDefinition)
  {
   CompositeMetricSetDefinition cset = (CompositeMetricSetDefinition)set_def;
   for (MetricSetDefinition subdef : cset.getSubsets())
   {
    prepareSets(subdef);
   }
  }
 }

 public Set<IMetricSet> removeSets(MetricSetDefinition set_def)
 {
  Set<IMetricSet> removed = new HashSet<>();
  removeSets(set_def,removed);
  return removed;
 }

 private void removeSets( MetricSetDefinition set_def, Collection<IMetricSet> removed )
 {
  int id = set_def.getSetId();
  if ( _set_map.containsKey(id) )
  {
   // Stores null rather than removing the key, so the id stays listed in getSetIds.
   IMetricSet old = _set_map.put(id,null);
   if (old!=null)
    removed.add(old);
  }
  if (set_def instanceof CompositeMetricSetDefinition)
  {
   CompositeMetricSetDefinition cset = (CompositeMetricSetDefinition)set_def;
   for (MetricSetDefinition subdef : cset.getSubsets())
   {
    removeSets(subdef,removed);
   }
  }
 }

 public Set<IMetricSet> restoreSets(Set<IMetricSet> removed)
 {
  Set<IMetricSet> existing = new HashSet<>();
  for (IMetricSet ms : removed)
  {
   // Each set goes back under its own id. Any sets it displaces are returned so the swap can be
   // reversed.
   IMetricSet swapped = _set_map.put(ms.getSetId(),ms);
   if (swapped!=null)
    existing.add(swapped);
  }
  return existing;
 }

 private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
 {
  in.defaultReadObject();
  // Converts the older list form into the map keyed by set id, skipping null entries. The list is
  // then cleared so that only the map is written again.
  if ( _metric_sets != null )
  {
   Map<Integer, IMetricSet> new_set_map = Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());
   for (int i = 0; i < _metric_sets.size(); i++)
   {
    IMetricSet set = _metric_sets.get(i);
    if (set != null)
    {
     new_set_map.put(set.getSetId(), set);
    }
   }
   _set_map = new_set_map;
   _metric_sets = null;
  }
 }

 /**
  * Remove metric sets which don't have any samples.
  * @return The number of metric sets removed from the metric set map.
  */
 public int pruneEmptySets()
 {
  // Null entries left by removeSets also count as removed here.
  int starting_size = _set_map.size();
  Map<Integer, IMetricSet> new_set_map = Collections.synchronizedMap(new HashMap<Integer, IMetricSet>());

  for (int id : _set_map.keySet())
  {
   IMetricSet set = _set_map.get(id);
   if (set != null && set.getNumberSamples() > 0)
   {
    new_set_map.put(id,set);
   }
  }
  // A new map replaces the old one instead of removing entries during iteration.
  _set_map = new_set_map;
  return starting_size - _set_map.size();
 }

 public Set<Integer> getSetIds()
 {
  // A live view of the keys, including ids whose set was removed.
  return _set_map.keySet();
 }

 /**
  * Transient, so after deserialization sets are put without a window until this is set again.
  */
 private transient Integer _sample_window_size = null;

 /*
  * Map from ID values to sets.  Sets may be null once removed from the map
  */
 @SuppressWarnings("unchecked")
 private Map<Integer,IMetricSet> _set_map = Collections.synchronizedMap(new HashMap<Integer,IMetricSet>());

 @Deprecated
 private List<IMetricSet> _metric_sets;

 private static final long serialVersionUID = 16473059555344382L;
}
