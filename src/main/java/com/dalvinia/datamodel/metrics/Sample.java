package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

/**
 * Container for one sample within a MetricSet.
 */
public class Sample
 implements ISample
 {
  /**
   * Constructor.
   *
   * @param num_items The total number of items being tracked.
   */
  public Sample(int num_items)
   { _metrics = new Object[num_items]; }

  /**
   * Create a shallow copy of this data object.
   */
  public ISample shallowCopy()
   {
    // The new array holds the same value objects, which are not copied.
    Sample copied = new Sample(_metrics.length);
    System.arraycopy(_metrics, 0, copied._metrics, 0, _metrics.length);
    return copied;
   }

  /**
   * Returns the value of the named field.
   *
   * @param index The field index
   * @return the value, or null if the index is out of range
   */
  public Object getMetric(int index)
   {
    // An out-of-range index reads as null, the same as an unset metric.
    if( index >= 0 && index < _metrics.length )
      return _metrics[index];
    else
      return null;
   }

  /**
   * Sets the value of the named field - field must exist!
   *
   * @param index Which field to set
   * @param value May be null to indicate this field is not relevant.  Must
   *        be the precise type of object expected for this field/property.
   */
  public void setMetric(int index, Object value)
   { _metrics[index] = value; }

  /**
   * Sets the value of the named field an throws no exception if the key
   * does not apply/exist.  If it exists, then the value is set.
   *
   * @param index Which field to set
   * @param value May be null to indicate this field is not relevant.  Must
   *        be the precise type of object expected for this field/property.
   */
  public void setOptionalMetric(int index, Object value)
   {
    if( index >= 0 && index < _metrics.length )
      _metrics[index] = value;
   }

  /**
   * To string.
   */
  public String toString()
   {
    StringBuilder buffer = new StringBuilder();
    for( int i = 0; i < _metrics.length; i++ )
     {
      if( i > 0 )
        buffer.append(", ");
      // Null values print as "null". The result always ends with a newline.
      buffer.append(_metrics[i]);
     }
    buffer.append("\n");
    return buffer.toString();
   }

  /**
   * Hash code consistent with equals.
   */
  public int hashCode()
   { return Sample.class.hashCode() ^ Arrays.hashCode(_metrics); }

  /**
   * True if the other object is a Sample and the contents are equal.
   */
  public boolean equals(Object o)
   {
    if( o == this )
      return true;

    // instanceof also accepts subclasses of Sample, which compare by their metric values alone.
    if( !(o instanceof Sample) )
      return false;

    return Arrays.equals(this._metrics, ((Sample)o)._metrics);
   }

  ////////////////////////////////////////////////////////////////////////
  //
  // Implementation code
  //

  /**
   * Adds a new metric with the given value to this sample.
   *
   * @param value The value of the metric
   */
  public void expand(Object value)
   {
    Object [] _new_metrics;

    // The new metric always takes the last position, the old length.
    _new_metrics = new Object[_metrics.length + 1];
    System.arraycopy(_metrics, 0, _new_metrics, 0, _metrics.length);
    _new_metrics[_new_metrics.length-1] = value;
    _metrics = _new_metrics;

    return;
   }

  /**
   * Trims one entry from this sample.
   *
   * @param index Which entry to remove (e.g. 0 to trim the first entry)
   */
  public void trim(int index)
   {
    Object [] new_metrics;
    int i, target_index;

    // index must be within 0 to length - 1. Otherwise the copy overruns the shorter array and
    // throws, and _metrics is left unchanged. On an empty sample, the array allocation itself
    // throws.
    new_metrics = new Object[_metrics.length - 1];

    target_index = 0;
    for( i = 0; i < _metrics.length; i++ )
     {
      if( i != index )
       {
        new_metrics[target_index] = _metrics[i];
        target_index++;
       }
     }

    _metrics = new_metrics;
    return;
   }

  private Object [] _metrics;

  private static final long serialVersionUID = 3164218165071380386L;
 }

/* END OF FILE */
