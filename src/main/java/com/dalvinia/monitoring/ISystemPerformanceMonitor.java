package com.dalvinia.monitoring;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.List;

/**
 * Performance monitoring subsystems have a wide range of platform specific implementation, usage
 * patterns and behaviors. This interface serves as a layer of abstraction so as to shield
 * client applications of the performance monitoring subsystem from those differences.
 */
public interface ISystemPerformanceMonitor
{
  /**
   * Default performance counter read refresh latency, taken from the system properties.
   */
  public static final Duration SUGGESTED_POST_READ_REFRESH_LATENCY =
    SystemProperties.getInstance().getDefaultPerformanceCounterReadRefreshLatency();

  /** Can be used to synchronize updates and possibly hardware counter reads with other threads. */
  public Object getCounterLock();

  /**
   * Invokers can suggest that performance counter update thread will get assigned a priority.
   */
  public void setBackgroundThreadPriority(int value);

  /**
   * Add new listener to the list of data collection listeners.
   */
  public void addDataCollectionListener(DataCollectionListener listener);

  /**
   * Register the listener if the update thread currently runs.
   * @throws IllegalStateException if the listener can't be registered.
   */
  public void addListenerIfRunning(DataCollectionListener listener) throws IllegalStateException;

  /**
   * Remove listener from the list of data collection listeners. Until listener is explicitly
   * removed it gets notified about data collection by performance monitor.
   */
  public void removeDataCollectionListener(DataCollectionListener listener);

  /**
   * Request counter values to be refreshed after the given time interval.
   * @param expected_delay about when counter update has to occur.
   */
  public void requestCounterUpdateIn(Duration expected_delay);

  /**
   * Sets the average time between two consecutive performance and metric counter updates.
   */
  public void setSampleCollectionInterval(Duration value);

  /**
   * Returns the average sample collection interval that the system is trying to adhere  to.
   * @return sample collection interval
   */
  public Duration getSampleCollectionInterval();

  /**
   * Return clock that is used to measure performance and data collection wait time intervals.
   * @return clock used to schedule data collections.
   */
  public Clock getSchedulingClock();

  /**
   * A raw long, unlike the Duration-typed interval methods; its time base is set by the
   * implementation.
   */
  public long getScheduledSampleCollectionTimestamp();
  
  /**
   * Reset counters to start collecting after the given delay.
   */
  public int resetCountersToStartIn(int counters, Duration delay);

  /** Search for given counter descriptor in a list of active counters. */
  public DataCounter findCounter(CounterDescriptor descriptor);

  /** 
   * Return counter to the metric, if monitor doesn't have active counter to the metric yet
   * then it creates new counter to the metric, makes it active and returns it. If counter can't
   * be created then null is returned.
   */
  public DataCounter getCounter(CounterDescriptor metric_type) throws PerformanceMonitorException;

  /**
   * Remove counter for the given descriptor from the monitor.
   * @return true if counter was registered
   */
  public boolean removeCounter(CounterDescriptor counterdesc)
    throws PerformanceMonitorException;
  
  /**
   * Enable or disable data collection by the counters in the list.
   * @param list list of counters that have to be made active or inactive.
   * @param active specifies whatever to enable or disable counters in the list.
   * @return number of active counters in the monitor.
   */
  public int setActiveCounters(List<? extends CounterDescriptor> list, boolean active)
    throws PerformanceMonitorException;

  /**
   * Takes List<CounterDescriptor> exactly, so unlike setActiveCounters it cannot accept a list
   * declared with a subtype element.
   */
  public int loadActiveCounters(List<CounterDescriptor> list);
  
  /**
   * Declared as Number, so callers must not assume a particular numeric subclass.
   */
  public Number getLastValueFromCounter(CounterDescriptor metric);

  /**
   * Fails with SampleDefinitionChangedException on the same version mismatch that populateSample
   * reports.
   */
  public void checkSampleDefinition(int version) throws SampleDefinitionChangedException;

  /**
   * Populate the given sample with data.
   * @param sample is clean sample that has to be populated with data.
   * @param version is sample definition version.         
   * @throws SampleDefinitionChangedException if sample definition version requested does
   *   not match the sample definition.
   */
  public boolean populateSample(ISample sample, int version) throws SampleDefinitionChangedException;

  /**
   * Subject to the same version check, so a stale version yields the exception instead of a
   * sample.
   */
  public ISample createSample(int version) throws SampleDefinitionChangedException;

  /**
   * Declares no checked exception, so implementations must handle counter read failures
   * themselves.
   */
  public void performUpdate();
}
