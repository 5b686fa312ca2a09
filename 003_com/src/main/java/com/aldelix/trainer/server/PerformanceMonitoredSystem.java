package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

abstract class PerformanceMonitoredSystem 
extends AbstractSystem
{
  /**
   * Overriding the base method to return the value 
   * of the processor utilization performance counter
   * @return cpu usage, in percent
   */
  @Override
  public int getLoad()
    throws Exception
  {
    return lookupLastValue(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
  }

  /**
   * Overriding the base method to return the value
   * of the cpu steal time performance counter
   * @return steal time percentage
   * @throws java.lang.Exception
   */
  @Override
  public int getStealPercent()
    throws Exception
  {
    return lookupLastValue(PredefinedCounterDescriptor.CPU_STEAL_TIME);
  }

  @Override
  public int getHostMemoryUsage()
    throws Exception
  {
    ISystemPerformanceMonitor monitor = getLocalPerformanceMonitor();    
    if (monitor == null)
      return -1;

    monitor.getCounter(PredefinedCounterDescriptor.MEMORY_UTILIZATION);
    return lookupLastValue(PredefinedCounterDescriptor.MEMORY_UTILIZATION);
  }

  /**
   * Returns a reference to the system's default 
   * ISystemPerformanceMonitor implementation.
   * @return a performance monitor instance if the feature is available, or null otherwise
   */
  abstract public SystemPerformanceMonitor<?> getLocalPerformanceMonitor();

  /**
   * Retrieves the last collected value for a counter, requests
   * a poll update, and returns the coerced result
   * @param counter the counter to read
   * @return an integer representing the value, or -1 if no monitor or value is available
   * @throws com.dalvinia.monitoring.PerformanceMonitorException
   */
  protected int lookupLastValue(CounterDescriptor counter)
    throws PerformanceMonitorException
  {
    Number value = null;
    ISystemPerformanceMonitor monitor = getLocalPerformanceMonitor();    
    if (monitor != null)
    {
      value = monitor.getLastValueFromCounter(counter);
      monitor.requestCounterUpdateIn(ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY);
    }

    int result = -1;
    if (value != null)
      result = value.intValue();

    return result;
  } // lookupLastValue() */
}
