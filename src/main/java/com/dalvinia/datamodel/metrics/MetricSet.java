package com.dalvinia.datamodel.metrics;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.helpers.SampleComparator;
import com.dalvinia.datamodel.metrics.operation.FireSampleAddedEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of correlated {@link Sample Samples}
 *
 */
public class MetricSet implements IMetricSet
{
 /**
  * Create a new MetricSet
  *
  * @param set_def the {@link MetricSetDefinition} that this set corresponds to
  */
 public MetricSet(MetricSetDefinition set_def)
 {
  super();
  _set_id = set_def.getSetId();
  _samples = Collections.synchronizedList(new ArrayList<ISample>());
  // _timestamp_index is -1 when the definition has no ELAPSED_TIME metric. Every ordered code path
  // checks for a negative index and falls back to plain appends and linear search.
  _timestamp_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
 }

 /**
  * Set the maximum number of samples to keep.
  * <p>Once the sample window is set, the collection of samples
  * will purge itself of older samples when they go outside the sampling window.
  * <p>If the sample window is changed to a lesser number of samples, the old
  * sample are removed from the metric set.
  *
  * @param sample_window_size the size of the window, in number of samples
  */
 @Override
public void setSampleWindowSize(Integer sample_window_size) {
  // Locking on the synchronized list's own monitor makes the window change and the purge atomic
  // with concurrent adds and with the list's internal operations.
  synchronized(_samples)
  {
   // A negative size is treated like null, meaning no window and no purging.
   if ( sample_window_size != null && sample_window_size < 0 )
    sample_window_size = null;
   _sample_window_size = sample_window_size;
   purgeOldSamples();
  }
 }

 /**
  * Return the id used to lookup the samples for this set.
  * @see MetricSetMap#getSet(int)
  */
 @Override
public int getSetId()
 {
  return _set_id;
 }

 /**
  * Return the number of {@link Sample Samples} in the MetricSet
  */
 @Override
public int getNumberSamples()
 {
  return _samples.size();
 }

 /**
  * Add a <code>Sample</code> to this <code>MetricSet</code>.
  *
  * @param sample the sample to add
  */
 @Override
public boolean addSample(ISample sample)
 {
  MetricSetListener[] listeners;
  synchronized(_samples)
  {
   if (!insertSample(sample))
    return false;
   _external_list = null;
   purgeOldSamples();
   // The listener array is read under the lock, but events are scheduled after the lock is
   // released, so listeners never run while holding it.
   listeners = _listeners;
  }

  if (listeners.length > 0)
  {
   MetricStorageService.schedule(new FireSampleAddedEvent(this, sample, listeners));
  }
  return true;
 }

 /**
  * Callers must hold the _samples lock. Returns false, adding nothing, when a sample with an equal
  * timestamp is already present.
  */
 private boolean insertSample(ISample sample)
 {
  // Without a timestamp metric or enforced ordering, samples are just appended. An append may
  // break the order, so a cached SORTED mode is cleared.
  if (_timestamp_index < 0 || !isSampleOrderingEnforced()) {
   if (_sort_mode == SortMode.SORTED) {
    // sort order is no longer known, it will be re-checked on next use
    _sort_mode = null;
   }

   return _samples.add(sample);
  }
  ISample lastsample = getLastSample();
  if (lastsample == null)
  {
   // First sample added is a shortcut
   return _samples.add(sample);
  }

  Comparator<ISample> comparator = SampleComparator.getComparator(_timestamp_index);
  int i = comparator.compare(lastsample, sample);
  // A negative result means the new sample is later than the last one, which is the common case
  // and needs no search.
  if (i < 0)
  {
   // Add to end of sort order shortcut
   return _samples.add(sample);
  }
  // try to insert sample into correct sort order
  if (i > 0)
  {
   i = Collections.binarySearch(_samples, sample, comparator);
   if (i < 0)
   {
    // A negative binarySearch result encodes the insertion point as -(point)-1. For example, -3
    // becomes ~(-3) = 2, so the sample goes before the current element 2.
    _samples.add(~i, sample);
    return true;
   }
  }
  else // found duplicate.. emit warning after a quick check for equality
  {
   // A comparison of zero means the timestamp equals that of the last sample, so that sample is
   // the one to check.
   i = _samples.size() - 1;
  }
  // Reached only on a timestamp match. The new sample is never stored; the message is logged only
  // when the two samples' contents differ.
  if (!Utils.equal(_samples.get(i),sample))
  {
   // this is a duplicate timestamp, but other entries differ.. yell about it
   Debug.log.out("Attempted to insert sample " + sample +
                    " but another sample with duplicate timestamp exists: " + _samples.get(i));
  }
  return false;
 }

 private void purgeOldSamples()
 {
  synchronized(_samples)
  {
   if ( _sample_window_size == null )
    return;
   int maxsize = _sample_window_size;
   if ( _samples.size() > maxsize )
   {
    // Drops entries from the front. For example, a window of 100 with 103 samples removes indexes
    // 0 to 2.
    _samples.subList( 0, _samples.size() - maxsize ).clear();
    _external_list=null;    
   }
  }
 }

 @Override
public boolean isSampleOrderingEnforced()
 {
  return getSortMode() == SortMode.SORT_REQUIRED;
 }

 @Override
public void setSampleOrderingEnforced(boolean enforce)
 {
  synchronized(_samples) {
   if (enforce)
    _sort_mode = SortMode.SORT_REQUIRED;
   else if (_sort_mode == SortMode.SORT_REQUIRED) {
    // Turning enforcement off keeps the knowledge that the current contents are ordered, so
    // timestamp lookups can still use binary search.
    _sort_mode = SortMode.SORTED;
   }
  }
 }

 @Override
public ISample getSample(int index)
 {
  return _samples.get(index);
 }

 @Override
public ISample getLastSample()
 {
  ISample sample = null;
  synchronized(_samples)
  {
   int samples = getNumberSamples();
   if (samples > 0)
   {
    sample = _samples.get(samples - 1);
   }
  }
  return sample;
 }

public List<ISample> getRecentSamples(int max)
 {
  List<ISample> samples = new ArrayList<>();
  synchronized(_samples) {
   // Returns all samples when max exceeds the count. A max of zero or less gives a negative count,
   // so the loop never runs and the list is empty.
   int num_to_get = Math.min(getNumberSamples(), max);
   for (int i = getNumberSamples() - num_to_get; i < getNumberSamples(); i++)
   {
    samples.add(_samples.get(i));
   }
  }
  return samples;
 }

 @Override
public ISample findSample(int metric_index, Object value)
 {
  synchronized(_samples) {
   int index = findSampleIndex(metric_index, value);
   if (index < 0)
    return null;
   return _samples.get(index);
  }
 }

 @Override
public int findSampleIndex(int metric_index, Object value )
 {
  synchronized(_samples) {
   // Binary search is used only for timestamp lookups when the mode is SORTED or declared after it
   // in SortMode. getSortMode may first scan all samples to decide.
   if ( metric_index == _timestamp_index && SortMode.SORTED.compareTo(getSortMode()) <= 0 )
   {
    // Sample ordering is promised.. use more efficient logN scheme
    try
    {
     // A value or stored metric that is not Comparable throws here or in compareTo. The catch
     // below then falls through to the linear search.
     Comparable key = (Comparable)value;
     int low = 0;
     int high = _samples.size() - 1;
     while (low <= high)
     {
      int mid = (low + high) >> 1;

      int comp = key.compareTo(_samples.get(mid).getMetric(_timestamp_index));
      if (comp > 0)
       low = mid + 1;
      else if (comp < 0)
       high = mid - 1;
      else
       return mid; // key found

     }
     return -1;  // key not found.
    }
    catch(RuntimeException re)
    {
     // log and drop to the linear search below
     Debug.log.out("MetricSet.findSampleIndex - sample ordering enforced, but an invalid entry was detected or requested",re);
    }

   }

   for (int i = 0; i < _samples.size(); i++)
   {
    ISample sample = _samples.get(i);
    // Returns the first match, compared with Utils.equal.
    if (  Utils.equal(value,sample.getMetric(metric_index) )  )
    {
     return i;
    }
   }
   return -1;
  }
 }

 @Override
public int findIndexFor(ISample sample)
 {
  synchronized(_samples) {
   int index;
   if (_timestamp_index < 0 || SortMode.SORTED.compareTo(getSortMode()) > 0)
   {
    index = _samples.indexOf(sample);
    if (index < 0)
    {
     // A missing sample is encoded like a binarySearch miss whose insertion point is the end of
     // the list.
     index = ~_samples.size();
    }
   }
   else
   {
    index = Collections.binarySearch(_samples, sample, SampleComparator.getComparator(_timestamp_index) );
   }
   return index;
  }
 }

 @Override
public int indexOf(ISample sample)
 {
  // Collapses every negative "not found" encoding to -1.
  return Math.max(findIndexFor(sample), -1);
 }

 @Override
public List<ISample> getSampleList()
 {
  synchronized(_samples) {
   if (_external_list == null)
   {
    // The copy is reused until a mutation resets _external_list. A returned list never reflects
    // later changes.
    _external_list = Collections.unmodifiableList( new ArrayList<>(_samples) );
   }
   return _external_list;
  }
 }

 @Override
public String toString()
 {
  StringBuilder buffer = new StringBuilder();
  synchronized(_samples) {
   for (ISample sample : _samples)
   {
    buffer.append(sample.toString());
   }
  }
  return buffer.toString();
 }

 @Override
public void removeAllSamples()
 {
  synchronized (_samples)
  {
   _samples.clear();
   if (_external_list != null && !_external_list.isEmpty())
    _external_list=null;
  }
 }

 @Override
public void removeSample(ISample sample)
 {
  synchronized (_samples)
  {
   if (_samples.remove(sample))
   {
    _external_list = null;
   }
  }
 }

 @Override
public void addMetricSetListener(MetricSetListener listener)
 {
  if (listener == null)
   throw new NullPointerException();
  synchronized(_samples)
  {
   _listeners = ArrayUtils.addTo(_listeners, listener);
  }
 }

 @Override
public void removeMetricSetListener(MetricSetListener listener)
 {
  synchronized(_samples)
  {
   switch( _listeners.length )
   {
    case 0: break;
    case 1:
     // With a single listener, the match is by identity.
     if (_listeners[0] == listener)
     {
      _listeners = NO_LISTENERS;
     }
     break;
    default:
     _listeners=ArrayUtils.removeFrom(_listeners, listener);
     break;
   }
  }
 }

 @Override
public MetricSetListener[] getListeners()
 {
  synchronized(_samples)
  {
   if (_listeners.length == 0)
    return NO_LISTENERS;
   // A clone, so callers cannot alter the internal array.
   return _listeners.clone();
  }
 }

 @Override
public boolean hasListeners()
 {
  synchronized(_samples)
  {
   return _listeners.length > 0;
  }
 }

 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
 {
  // Listeners are transient; start with an empty set after deserialization
  in.defaultReadObject();
  // Field initializers do not run here. _sort_mode comes back null and is recomputed by a scan,
  // and no sample window applies until one is set again.
  _listeners=NO_LISTENERS;
 }

 @Override
public void expand(MetricDefinition metric_def, List<?> values)
 {
  synchronized(_samples)
  {
   // The values line up one per sample, in list order.
   if (values.size() != getNumberSamples())
    throw new IllegalArgumentException("The number of new values is not the same as the number of samples in the metric set");
   for (int i = 0; i < values.size(); i++)
   {
    ISample sample = _samples.get(i);
    if (sample instanceof Sample)
    {
     ((Sample)sample).expand(values.get(i));
    }
    else
    {
     // Samples before the offending one have already been expanded when this is thrown.
     throw new IllegalArgumentException("Illegal sample type found in MetricSet: " + sample.getClass().getSimpleName());
    }
   }
  }

 }

 @Override
public void trim(int index)
 {
  synchronized(_samples)
  {
   for (ISample sample : _samples)
   {
    if (sample instanceof Sample)
    {
     ((Sample)sample).trim(index);
    }
    else
    {
     throw new IllegalArgumentException("Illegal sample type found in MetricSet: " + sample.getClass().getSimpleName());
    }
   }
  }
 }

 private SortMode getSortMode()
 {
  // No timestamp metric means UNSORTED; this result is not cached.
  if (_timestamp_index < 0)
   return SortMode.UNSORTED;

  synchronized(_samples)
  {
   // null means the order is unknown. Adjacent timestamps are compared once, and the result is
   // cached until an unordered append clears it.
   if (_sort_mode == null)
   {
    if (!_samples.isEmpty())
    {
     try
     {
      Iterator<ISample> it = _samples.iterator();
      @SuppressWarnings("unchecked")
      Comparable previous_time = (Comparable)it.next().getMetric(_timestamp_index);
      while (it.hasNext())
      {
       @SuppressWarnings("unchecked")
       Comparable time = (Comparable)it.next().getMetric(_timestamp_index);
       // Equal neighbouring timestamps still count as ordered.
       if (previous_time.compareTo(time) > 0)
       {
        // Samples are not consecutively ordered
        _sort_mode=SortMode.UNSORTED;
        return _sort_mode;
       }
       previous_time = time;
      }
      _sort_mode = SortMode.SORTED; // all samples are acceptable
     }
     catch (RuntimeException re)
     {
      // samples with metric time not defined, or not comparable.. don't use optimized algorithms
      _sort_mode = SortMode.UNSORTED;
     }
    }
    else {
     _sort_mode = SortMode.SORTED; // nothing in set -> sorted order
    }
   }
   return _sort_mode;
  }
 }

 private transient MetricSetListener[] _listeners = NO_LISTENERS;
 private static final MetricSetListener[] NO_LISTENERS = new MetricSetListener[0];
 private final int _set_id;
 private final int _timestamp_index;
 private final List<ISample> _samples;
 private transient Integer _sample_window_size = null;
 private transient List<ISample> _external_list = null;

 /**
  * New sets start with ordering enforced.
  */
 private transient SortMode _sort_mode = SortMode.SORT_REQUIRED;

 private static final long serialVersionUID = 3998629994368766855L;
}
