/*
 * Turns four raw counters into a CPU usage fraction: busy time (consumed minus idle) divided by
 * capacity, where capacity is the CPU-count counter divided by 100 times the scaling, multiplied
 * by the timebase counter. addRequiredCounters names the counters to activate, and
 * resetDependencies then resolves their active positions in the monitor's source tree.
 * storeValueInBuffer reads current values at those positions, so it must run after
 * resetDependencies.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.Set;

class VirtualCpuUsageCounter extends LinuxDataCounterConverter
{
	public VirtualCpuUsageCounter(LinuxPerformanceMonitorImp monitor, CounterDescriptor counter, LinuxRawCounter count, int countscaling)
	{
		super(monitor, counter);
		if(count == null)
			throw new NullPointerException("cpu count");
		_cpu_count = count;
		// Worked example: scaling 1 gives 100, so a count value of 250 yields 2.5 times the
		// timebase as capacity.
		_scale = 100.0*countscaling;
	}

	protected void addRequiredCounters(Set<LinuxRawCounter> raws)
	{
		raws.add(LinuxRawCounter.PhysicalCpuConsumed);
		raws.add(LinuxRawCounter.PhysicalCpuIdle);
		raws.add(LinuxRawCounter.PhysicalCpuTimebase);
		raws.add(_cpu_count);
	}

	protected void resetDependencies()
	throws PerformanceMonitorException
	{
		CounterParserNode<LinuxStatSource> node = ((LinuxPerformanceMonitorImp) _monitor)._sources;
		_cpu_consumed_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuConsumed);
		_cpu_idle_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuIdle);
		_cpu_timebase_index = lookupCounter(node, LinuxRawCounter.PhysicalCpuTimebase);
		_cpu_count_index = lookupCounter(node, _cpu_count);
	}

	private static int lookupCounter(CounterParserNode<LinuxStatSource> node, LinuxRawCounter counter)
	throws PerformanceMonitorException
	{
		int index = node.activeIndexOfCounter(counter);
		// A negative index means the counter is not active, so resetting fails instead of keeping
		// the -1 placeholder.
		if(index < 0)
			throw new PerformanceMonitorException("Required counter " + counter + " has not been activated");

		return index;
	}

	protected void storeValueInBuffer(ByteBuffer buffer)
	throws PerformanceMonitorException
	{
		LinuxPerformanceMonitorImp monitor = (LinuxPerformanceMonitorImp) _monitor;
		long busy_purr = monitor.getValueFromCounter(_cpu_consumed_index) - monitor.getValueFromCounter(_cpu_idle_index);
		// This is floating-point division, so a zero capacity yields infinity or NaN rather than
		// an exception.
		double total_purr = monitor.getValueFromCounter(_cpu_count_index)/_scale * monitor.getValueFromCounter(_cpu_timebase_index);
		_type.store((double) busy_purr / total_purr, buffer);
	}

	private final LinuxRawCounter _cpu_count;
	private final double _scale;

	/**
	 * Each -1 marks an unresolved index until resetDependencies runs.
	 */
	private int _cpu_consumed_index = -1;
	private int _cpu_idle_index = -1;
	private int _cpu_timebase_index = -1;
	private int _cpu_count_index = -1;
}
