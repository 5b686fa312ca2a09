package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.List;

/**
 * This class provides access to system performance counters for use in data sampling.
 * All operations are delegated to a platform specific monitor implementation.
 */
public abstract class SystemPerformanceMonitor<M extends SystemPerformanceMonitorImp> implements ISystemPerformanceMonitor
{
  protected final M _monitor; // delegate that performs every operation for this object

  /**
   * A null delegate is rejected here, so every forwarding method can dereference _monitor without
   * checks.
   */
  protected SystemPerformanceMonitor(M monitor)
  {
    if (monitor == null) throw new IllegalArgumentException();
    _monitor = monitor;
  }

  /**
   * Close performance monitoring resources.
   */
  public abstract void close() throws PerformanceMonitorException;

  /** 
   * Implementations may choose to return same object.
   * @return replica of this object.
   */
  public abstract SystemPerformanceMonitor<M> replicate() throws PerformanceMonitorException;

  /**
   * Add new listener to the list of data collection listeners.
   */
  @Override
  public void addDataCollectionListener(DataCollectionListener listener)
  {
    // Listeners are registered on the delegate, not on this wrapper.
    _monitor.addDataCollectionListener(listener);
  }

  /**
   * The IllegalStateException from the delegate reaches the caller unchanged.
   */
  @Override
  public void addListenerIfRunning(DataCollectionListener listener) throws IllegalStateException
  {
    _monitor.addListenerIfRunning(listener);
  }

  @Override
  public void checkSampleDefinition(int version) throws SampleDefinitionChangedException
  {
    _monitor.checkSampleDefinition(version);
  }

  @Override
  public Sample createSample(int version) throws SampleDefinitionChangedException
  {
    return _monitor.createSample(version);
  }

  @Override
  public DataCounter findCounter(CounterDescriptor descriptor)
  {
    return _monitor.findCounter(descriptor);
  }

  /**
   * Returns counter to the metric, if monitor doesn't have active counter to the metric yet
   * then it creates new counter to the metric, makes it active and returns it.
   * If no counter can be created for the metric then null is returned.
   */
  @Override
  public DataCounter getCounter(CounterDescriptor metric_type) throws PerformanceMonitorException
  {
    // May create and activate a counter inside the delegate as a side effect.
    return _monitor.getCounter(metric_type);
  }

  /**
   * Counter updates are synchronized on this lock
   */
  @Override
  public Object getCounterLock()
  {
    // The lock belongs to the delegate; synchronize on it rather than on this wrapper to exclude
    // counter updates.
    return _monitor.getCounterLock();
  }

  /**
   * Invokers can suggest that performance counter update thread will get assigned a priority.
   */
  @Override
  public void setBackgroundThreadPriority(int value)
  {
    _monitor.setBackgroundThreadPriority(value);
  }

  @Override
  public Number getLastValueFromCounter(CounterDescriptor metric)
  {
    return _monitor.getLastValueFromCounter(metric);
  }

  @Override
  public Duration getSampleCollectionInterval()
  {
    return _monitor.getSampleCollectionInterval();
  }

  @Override
  public int loadActiveCounters(List<CounterDescriptor> list)
  {
    return _monitor.loadActiveCounters(list);
  }

  @Override
  public boolean populateSample(ISample sample, int version) throws SampleDefinitionChangedException
  {
    return _monitor.populateSample(sample, version);
  }

  @Override
  public boolean removeCounter(CounterDescriptor counterdesc) throws PerformanceMonitorException
  {
    // Returns the delegate's answer: true only if a counter for the descriptor was registered.
    return _monitor.removeCounter(counterdesc);
  }

  /**
   * Removes a previously registered listener from the list.
   */
  @Override
  public void removeDataCollectionListener(DataCollectionListener listener)
  {
    _monitor.removeDataCollectionListener(listener);
  }

  @Override
  public void requestCounterUpdateIn(Duration expected_delay)
  {
    _monitor.requestCounterUpdateIn(expected_delay);
  }

  @Override
  public int resetCountersToStartIn(int counters, Duration delay)
  {
    return _monitor.resetCountersToStartIn(counters, delay);
  }

  @Override
  public int setActiveCounters(List<? extends CounterDescriptor> list, boolean active)
    throws PerformanceMonitorException
  {
    // The return value is the delegate's count of active counters after the change, not the size
    // of the list.
    return _monitor.setActiveCounters(list, active);
  }

  /**
   * Sets the average time between two consecutive performance and metric counter updates.
   */
  @Override
  public void setSampleCollectionInterval(Duration value)
  {
    // The interval is stored by the delegate, so getSampleCollectionInterval reflects this value.
    _monitor.setSampleCollectionInterval(value);
  }

  @Override
  public long getScheduledSampleCollectionTimestamp()
  {
    return _monitor.getScheduledSampleCollectionTimestamp();
  }

  @Override
  public Clock getSchedulingClock()
  {
    return _monitor.getSchedulingClock();
  }
  
  @Override
  public void performUpdate()
  {
    _monitor.performUpdate();
  }
}
