/*
 * Derives a CPU-usage fraction from four raw counters. addRequiredCounters declares the counters,
 * and resetDependencies resolves each one to an active index. resetDependencies must succeed
 * before storeValueInBuffer, because the indexes start at -1. storeValueInBuffer divides busy time
 * (consumed minus idle) by the CPU count, scaled by _scale, times the timebase.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.Set;

 class VirtualCpuUsageCounter extends LinuxDataCounterConverter
{
  public VirtualCpuUsageCounter(LinuxPerformanceMonitorImp monitor, 
                                CounterDescriptor counter,
                                LinuxRawCounter count, int countscaling)
  {
    super(monitor, counter);
    if (count == null)
      throw new NullPointerException("cpu count");
    _cpu_count = count;
    // Divisor that turns the raw CPU count into CPUs, e.g. countscaling 1 gives 100.0, so a count
    // of 200 means 2.0.
    _scale = 100.0*countscaling;
  }
  
  @Override
  protected void addRequiredCounters(Set<LinuxRawCounter> raws)
  {
    raws.add(LinuxRawCounter.PhysicalCpuConsumed);
    raws.add(LinuxRawCounter.PhysicalCpuIdle);
    raws.add(LinuxRawCounter.PhysicalCpuTimebase);
    raws.add(_cpu_count);
  }

  @Override
  protected void resetDependencies() throws PerformanceMonitorException
  {
    CounterParserNode<LinuxStatSource> node = _monitor._sources;
    _cpu_consumed_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuConsumed);
    _cpu_idle_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuIdle);
    _cpu_timebase_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuTimebase);
    _cpu_count_index =  lookupCounter(node, _cpu_count);
  }
  
  private static int lookupCounter(CounterParserNode<LinuxStatSource> node, LinuxRawCounter counter) throws PerformanceMonitorException
  {
    // A negative index means the counter is not active, which fails the reset with the counter's
    // name.
    int index = node.activeIndexOfCounter(counter);
    if (index < 0)
      throw new PerformanceMonitorException("Required counter " + counter + " has not been activated");
    return index;
  }
  
  @Override
  protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException
  {
    LinuxPerformanceMonitorImp monitor = _monitor;
    long busy_purr = monitor.getValueFromCounter(_cpu_consumed_index) - monitor.getValueFromCounter(_cpu_idle_index);                              
    // Example: count 200 with countscaling 1 and timebase 1000 gives 2.0*1000 = 2000. A busy value
    // of 500 then stores 0.25. The division is in double, so a zero total yields Infinity or NaN
    // rather than an exception.
    double total_purr = 
      ((double)monitor.getValueFromCounter(_cpu_count_index) / _scale)*
      (double)monitor.getValueFromCounter(_cpu_timebase_index);
    _type.store(busy_purr/total_purr, buffer);
  }

  private int _cpu_consumed_index = -1, _cpu_idle_index = -1, _cpu_timebase_index = -1, _cpu_count_index = -1;
  private final LinuxRawCounter _cpu_count;
  private final double _scale;
}
