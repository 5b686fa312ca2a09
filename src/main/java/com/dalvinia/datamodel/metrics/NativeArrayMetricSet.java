package com.dalvinia.datamodel.metrics;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.storage.ByteMetricStorage;
import com.dalvinia.datamodel.metrics.storage.DoubleMetricStorage;
import com.dalvinia.datamodel.metrics.storage.FloatMetricStorage;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;
import com.dalvinia.datamodel.metrics.storage.ShortMetricStorage;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An IMetricSet that works on the back of native arrays for storage.
 */
public class NativeArrayMetricSet
 implements IMetricSet
 {
  /** Constructor */
  public NativeArrayMetricSet(MetricSetDefinition set_def)
   {
    // Values are stored by column: _metric_containers[i] holds every sample's value for metric i,
    // and _metric_storage[i] knows how to read and write that container.
    _id = set_def.getSetId();

    // The constructor builds no containers. They exist only after importSet or removeAllSamples
    // has run, so one of those must come before addSample, getMetric or setMetric.
    _metric_storage = new MetricStorage[set_def.getNumberDefinitions()];
    for( int i = 0; i < set_def.getNumberDefinitions(); i++ )
     _metric_storage[i] = set_def.getDefinition(i).getStorage();

    // This is negative when the definition has no ELAPSED_TIME metric. findSampleIndex then never
    // takes the binary-search path.
    _timestamp_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

    return;
   }

  /**
   * Imports all of the contents of another IMetricSet into this class.
   * The number set_def's must match.
   */
  public void importSet(IMetricSet original_set)
   {
    synchronized(this)
     {
      // The count must be set before createMetricContainers, because each container is sized from
      // _num_samples.
      _num_samples = original_set.getNumberSamples();
      createMetricContainers();
      for( int sample_index = 0; sample_index < _num_samples; sample_index++ )
       {
        ISample original_sample = original_set.getSample(sample_index);
        ISample new_sample = getSample(sample_index);
        // The copy goes position by position up to this set's metric count, so the original set
        // needs at least that many metrics in the same order.
        for( int metric_index = 0; metric_index < _metric_storage.length; metric_index++ )
          new_sample.setMetric(metric_index, original_sample.getMetric(metric_index));
       }
     }

    return;
   }

  private void createMetricContainers()
   {
    synchronized(this)
     {
      // This replaces every container, so any values held before are discarded.
      _metric_containers = new Object[_metric_storage.length];
      for( int i = 0; i < _metric_storage.length; i++ )
        _metric_containers[i] = _metric_storage[i].createContainer(_num_samples);
     }

    return;
   }

  /**
   * Not supported: this set cannot be used during data collection.
   *
   * @throws IllegalArgumentException always
   */
  public void setSampleWindowSize(Integer sample_window_size)
   {
    throw new IllegalArgumentException("NativeArrayMetricSet cannot be used during data collection");
   }

  /**
   * Returns the MetricSet ID for this sample set.
   */
  public int getSetId()
   { return _id; }

  /**
   * Returns the number of ISample currently in this set.
   */
  public int getNumberSamples()
   { return _num_samples; }

  /**
   * Appends the metrics of the given ISample to the storage containers.
   *
   * @return always true
   */
  public boolean addSample(ISample sample)
   {
    synchronized(this)
     {
      // addMetric returns the container to keep, which may be a different object, so the slot is
      // reassigned.
      for( int i = 0; i < _metric_containers.length; i++ )
        _metric_containers[i] = _metric_storage[i].addMetric(_metric_containers[i], sample.getMetric(i));
      _num_samples++;
     }
    return true;
   }

  /**
   * Returns true if sample ordering is currently being enforced, else false.
   */
  public boolean isSampleOrderingEnforced()
   { return false; }

  /**
   * Sample ordering is not supported by this set.
   *
   * @throws IllegalArgumentException always
   */
  public void setSampleOrderingEnforced(boolean enforce)
   { throw new IllegalArgumentException("ordering not suppoerted in NativeArrayMetricSet"); }

  /**
   * Returns the internal entry for the given index.
   *
   * @param index Which ISample to pick (0 = first)
   */
  public ISample getSample(int index)
   { return new VirtualSampleNAMS(this, index); }

  /**
   * Returns the last entry in this MetricSet.
   */
  public ISample getLastSample()
   { return getSample(_num_samples-1); }

  /**
   * Not supported by the NativeArrayMetricSet: always throws an IllegalStateException,
   * as it is meant for access to live samples.
   *
   * @param max The maximum number of samples to return
   */
  public List<ISample> getRecentSamples(int max)
   { throw new IllegalStateException("This method was designed for access to live samples from the WebControlerUI. a NAMS should not exist until the WPT is saved to a file."); }

  /**
   * Returns the first ISample with the supplied value in the named field.
   *
   * @param metric_index The field to query
   * @param value The value to look for
   */
  public ISample findSample(int metric_index, Object value)
   {
    synchronized(this)
     {
      int index = findSampleIndex(metric_index, value);
      if( index < 0 )
        return null;
      else
        return getSample(index);
     }
   }

  /**
   * Returns the index of the first ISample with the supplied value in the named field.
   * The timestamp field is searched with a binary search.
   *
   * @param metric_index The field to query
   * @param value The value to look for
   * @return The relative index of the sample, or -1 if none is found
   * @see #findSample(int, Object)
   */
  public int findSampleIndex(int metric_index, Object value)
   {
    synchronized(this)
     {
      // The binary search assumes the timestamp column is sorted ascending. For example, with 5
      // samples the first probe is mid = (0 + 4) >> 1 = 2.
      if( metric_index == _timestamp_index )
       {
        try
         {
          // A value that is not Comparable, or a compareTo that throws, raises a RuntimeException.
          // It is caught below, and the linear search runs instead.
          @SuppressWarnings("unchecked")
          Comparable<Object> key = (Comparable<Object>)value;
          int low = 0;
          int high = getNumberSamples() - 1;

          while( low <= high )
           {
            int mid = (low + high) >> 1;
            int comp = key.compareTo(getMetric(_timestamp_index, mid));

            if( comp > 0 )
              low = mid + 1;
            else if( comp < 0 )
              high = mid - 1;
            else
              return mid; // key found
           }

          return -1;  // key not found.
         }
        catch( RuntimeException re )
         {
          // fall through to the linear search below
          Debug.log.out("MetricSet.findSampleIndex - sample ordering enforced, but an invalid entry was detected or requested", re);
         }
       }

      // The linear search is used for every other column and as the fallback. It returns the
      // lowest matching index.
      for( int i = 0; i < _num_samples; i++ )
       {
        ISample sample = getSample(i);
        if( Utils.equal(value, sample.getMetric(metric_index)) )
          return i;
       }
     }

    return -1;
   }

  /**
   * Returns the index of the given ISample in this MetricSet.
   *
   * @throws IllegalArgumentException occurs if the target sample is not a VirtualSampleNAMS
   */
  public int findIndexFor(ISample sample)
   {
    // Only the type is checked here, not which set the sample belongs to. indexOf also checks the
    // owning set and returns -1 on a mismatch.
    if( sample instanceof VirtualSampleNAMS )
      return ((VirtualSampleNAMS)sample).getIndex();
    else
      throw new IllegalArgumentException("A NativeArrayMetricSet can only hold VirtualSampleNAMS. Target sample is type " + sample.getClass().getSimpleName());
   }

  /**
   * Returns the index of a supplied ISample in this set.
   */
  public int indexOf(ISample sample)
   {
    if( sample instanceof VirtualSampleNAMS )
     {
      VirtualSampleNAMS virt_sample = (VirtualSampleNAMS)sample;
      if( virt_sample.getSet() == this )
        return virt_sample.getIndex();
     }
    return -1;
   }

  /**
   * Returns a list of the samples in this set.
   */
  public List<ISample> getSampleList()
   {
    List<ISample> samples = new ArrayList<ISample>(_num_samples);
    for( int i = 0; i < _num_samples; i++ )
      samples.add(new VirtualSampleNAMS(this, i));
    return samples;
   }

  /**
   * Removes all the samples from this MetricSet.
   */
  public void removeAllSamples()
   {
    _num_samples = 0;
    createMetricContainers();
   }

  /**
   * Remove a sample from this set.
   *
   * @throws IllegalArgumentException occurs if the target sample is not a VirtualSampleNAMS
   */
  public void removeSample(ISample sample)
   {
    synchronized(this)
     {
      int index = findIndexFor(sample);
      // Like addMetric, removeMetric returns the container to keep for each column.
      for( int i = 0; i < _metric_containers.length; i++ )
        _metric_containers[i] = _metric_storage[i].removeMetric(_metric_containers[i], index);
      _num_samples--;
     }
    return;
   }

  /**
   * Adds a new metric of the given def to every ISample in the set.
   *
   * @param metric_def The definition to be added
   * @param values The value of the metric for each Sample in the set.
   */
  public void expand(MetricDefinition metric_def, List<?> values)
   {
    synchronized(this)
     {
      // The values become the new last column's container, one entry per sample in sample order.
      // The storage is appended at the same position, so both arrays stay aligned.
      _metric_containers = ArrayUtils.addTo(_metric_containers, values.toArray(new Object[values.size()]));
      _metric_storage = ArrayUtils.addTo(_metric_storage, metric_def.getStorage());
     }

    return;
   }

  /**
   * Trims one metric, by definition index, from every ISample in the set.
   *
   * @param index Which entry to remove (e.g. 0 to trim the first entry)
   */
  public void trim(int index)
   {
    synchronized(this)
     {
      // Both arrays drop the same index, so the metric positions after it shift down together.
      _metric_containers = ArrayUtils.removeIndex(_metric_containers, index);
      _metric_storage = ArrayUtils.removeIndex(_metric_storage, index);
     }

    return;
   }

  /**
   * Sets the value for a metric in this set.
   *
   * @param metric_def_index Tells which MetricDefinition to set
   * @param sample_index Tells which ISample to set (0 indexed)
   * @param value The object to set.
   */
  public void setMetric(int metric_def_index, int sample_index, Object value)
   {
    synchronized(this)
     {
      _metric_storage[metric_def_index].setMetric(_metric_containers[metric_def_index], sample_index, value);
     }
    return;
   }

  /**
   * Returns the value for a metric in this set.
   *
   * @param metric_def_index Tells which MetricDefinition to get
   * @param sample_index Tells which ISample to get (0 indexed)
   */
  public Object getMetric(int metric_def_index, int sample_index)
   {
    synchronized(this)
     {
      return _metric_storage[metric_def_index].getMetric(_metric_containers[metric_def_index], sample_index);
     }
   }

  /**
   * Returns the metric storage objects.
   */
  public MetricStorage [] getMetricStorage()
   { return _metric_storage; }

  /**
   * Tests the values in this metric set and then reduces the storage units
   * for that metric to produce a more compact storage type.  A numeric check
   * is performed to see if the metric can be collapsed into a byte, a short or
   * an integer.  If so, it is.
   * <p>
   * A return status of true indicates that a reduction was performed.
   *
   * @param metric_def_index Tells which MetricDefinition's column to examine
   * @param metric_def The corresponding MetricDefinition
   * @return true if the storage was reduced, else false
   */
  public boolean optimizeStorageUnits(int metric_def_index, MetricDefinition metric_def)
   {
    MetricStorage new_metric_storage;
    Object new_storage_container;
    Number min_value, max_value;
    Number value;

    // can't reduce non-numeric storage
    if( !metric_def.isNumeric() )
      return false;

    // can't reduce the ELAPSED_TIME storage
    if( metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME) )
      return false;

    // can't reduce the storage of Doubles or Floats
    if( _metric_storage[metric_def_index] instanceof FloatMetricStorage
        || _metric_storage[metric_def_index] instanceof DoubleMetricStorage )
      return false;

    // Null values are skipped. If the column is empty or all null, min_value stays null and
    // nothing is changed.
    min_value = null;
    max_value = null;
    for( int i = 0; i < getNumberSamples(); i++ )
     {
      value = (Number)(getMetric(metric_def_index, i));
      if( value != null )
       {
        if( min_value == null || value.longValue() < min_value.longValue() )
          min_value = value;
        if( max_value == null || value.longValue() > max_value.longValue() )
          max_value = value;
       }
     }

    if( min_value == null )
      return false;

    // The narrowest type that holds both extremes wins. For example, values from -5 to 200 exceed
    // Byte.MAX_VALUE (127), so short storage is chosen. Comparisons use longValue, so values
    // beyond the long range are not considered.
    if( min_value.longValue() >= Byte.MIN_VALUE && max_value.longValue() <= Byte.MAX_VALUE )
     {
      new_metric_storage = ByteMetricStorage.INSTANCE;
      new_storage_container = new_metric_storage.createContainer(getNumberSamples());
      // The values are copied into a new container before the storage and container slots are
      // swapped, so a column is never left with a mismatched storage/container pair.
      new_metric_storage.importValues(
        _metric_storage[metric_def_index],
        _metric_containers[metric_def_index],
        new_storage_container, getNumberSamples());
      _metric_storage[metric_def_index] = new_metric_storage;
      _metric_containers[metric_def_index] = new_storage_container;
      return true;
     }
    else if( min_value.longValue() >= Short.MIN_VALUE && max_value.longValue() <= Short.MAX_VALUE )
     {
      new_metric_storage = ShortMetricStorage.INSTANCE;
      new_storage_container = new_metric_storage.createContainer(getNumberSamples());
      new_metric_storage.importValues(
        _metric_storage[metric_def_index],
        _metric_containers[metric_def_index],
        new_storage_container, getNumberSamples());
      _metric_storage[metric_def_index] = new_metric_storage;
      _metric_containers[metric_def_index] = new_storage_container;
      return true;
     }
    else if( min_value.longValue() >= Integer.MIN_VALUE && max_value.longValue() <= Integer.MAX_VALUE )
     {
      new_metric_storage = IntegerMetricStorage.INSTANCE;
      new_storage_container = new_metric_storage.createContainer(getNumberSamples());
      new_metric_storage.importValues(
        _metric_storage[metric_def_index],
        _metric_containers[metric_def_index],
        new_storage_container, getNumberSamples());
      _metric_storage[metric_def_index] = new_metric_storage;
      _metric_containers[metric_def_index] = new_storage_container;
      return true;
     }
    else
     {
      return false;
     }
   }

  /**
   * Adds a listener to be informed when the MetricSet changes.
   *
   * @param listener The listener to be informed.
   */
  public void addMetricSetListener(MetricSetListener listener)
   {
    if( listener == null )
      throw new NullPointerException();

    // Copy-on-write: a new array is built, so arrays already handed out by getListeners are not
    // affected.
    synchronized(this)
     { _listeners = ArrayUtils.addTo(_listeners, listener); }

    return;
   }

  /**
   * Removes a listener to be informed when the MetricSet changes.
   *
   * @param listener The listener to be informed.
   */
  public void removeMetricSetListener(MetricSetListener listener)
   {
    synchronized(this)
     {
      switch( _listeners.length )
       {
        case 0:
         break;
        case 1:
         // Removing the only listener returns to the shared empty array. A listener that is not
         // registered leaves the array as it is.
         if( _listeners[0] == listener )
           _listeners = NO_LISTENERS;
         break;
        default:
         _listeners = ArrayUtils.removeFrom(_listeners, listener);
       }
     }

    return;
   }

  /**
   * Returns the current list of listeners interested in MetricSet events.
   */
  public MetricSetListener [] getListeners()
   {
    synchronized(this)
     {
      if( _listeners.length == 0 )
        return NO_LISTENERS;
      else
        return _listeners.clone();
     }
   }

  /**
   * Returns true if at least one listener is present.
   */
  public boolean hasListeners()
   {
    if( _listeners.length > 0 )
      return true;
    else
      return false;
   }

  ////////////////////////////////////////////////////////////////////////
  //
  // Implementation code
  //

  private transient MetricSetListener [] _listeners = NO_LISTENERS;
  private static final MetricSetListener [] NO_LISTENERS = new MetricSetListener[0];

  private Object [] _metric_containers;
  private MetricStorage [] _metric_storage;
  private int _id;
  private int _num_samples;

  // caching
  private final int _timestamp_index;

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
   {
    in.defaultReadObject();
    // _listeners is transient and would be null after deserialization, which would break the
    // length checks elsewhere.
    _listeners = NO_LISTENERS;
   }

  private static final long serialVersionUID = -2325035943598847209L;
 }

/* END OF FILE */
