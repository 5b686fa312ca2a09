package com.dalvinia.datamodel.metrics;

/**
 * A sample of a {@link NativeArrayMetricSet}: a view of one row of the set's column storage, so
 * reads and writes go to the set.
 */
public class VirtualSampleNAMS
 implements ISample
 {
  /**
   * Constructor.
   *
   * @param set The set that holds the values
   * @param index The row of this sample in the set (0 = first)
   */
  public VirtualSampleNAMS(NativeArrayMetricSet set, int index)
   {
    _set = set;
    _index = index;
   }

  public NativeArrayMetricSet getSet()
   { return _set; }

  public int getIndex()
   { return _index; }

  /**
   * Returns a detached {@link Sample} holding the same value objects.
   */
  public ISample shallowCopy()
   {
    int num_metrics = _set.getMetricStorage().length;
    Sample copy = new Sample(num_metrics);
    for( int i = 0; i < num_metrics; i++ )
      copy.setMetric(i, getMetric(i));
    return copy;
   }

  /**
   * Returns the value of the given metric, or null if the index is out of range.
   */
  public Object getMetric(int index)
   {
    if( index >= 0 && index < _set.getMetricStorage().length )
      return _set.getMetric(index, _index);
    else
      return null;
   }

  public void setMetric(int index, Object value)
   { _set.setMetric(index, _index, value); }

  /**
   * Sets the value only if the metric exists in the set.
   */
  public void setOptionalMetric(int index, Object value)
   {
    if( index >= 0 && index < _set.getMetricStorage().length )
      _set.setMetric(index, _index, value);
   }

  /**
   * Not supported: metrics are added to every sample at once through the set's expand.
   *
   * @throws IllegalArgumentException always
   */
  public void expand(Object value)
   { throw new IllegalArgumentException("metrics of a VirtualSampleNAMS are added through NativeArrayMetricSet.expand"); }

  /**
   * Not supported: metrics are removed from every sample at once through the set's trim.
   *
   * @throws IllegalArgumentException always
   */
  public void trim(int index)
   { throw new IllegalArgumentException("metrics of a VirtualSampleNAMS are removed through NativeArrayMetricSet.trim"); }

  /**
   * Equal to another view of the same row of the same set.
   */
  public boolean equals(Object o)
   {
    if( !(o instanceof VirtualSampleNAMS) )
      return false;
    VirtualSampleNAMS that = (VirtualSampleNAMS)o;
    return that._set == _set && that._index == _index;
   }

  public int hashCode()
   { return System.identityHashCode(_set) * 31 + _index; }

  private final NativeArrayMetricSet _set;
  private final int _index;

  private static final long serialVersionUID = 1L;
 }

/* END OF FILE */
