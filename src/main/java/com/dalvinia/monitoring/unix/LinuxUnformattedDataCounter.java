package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Reports one raw counter, either directly or as a difference, depending on that counter's
 * behavior.
 */
public class LinuxUnformattedDataCounter extends LinuxDataCounterConverter
{
	public LinuxUnformattedDataCounter(LinuxPerformanceMonitorImp monitor,
			CounterDescriptor counter, LinuxRawCounter lrc)
	{
		super(monitor, counter);
		if (lrc == null)
			throw new IllegalArgumentException();
		
		_raw_counter = lrc;
	}

	@Override
	void addRequiredCounters(Set<LinuxRawCounter> raws)
	{
		raws.add(_raw_counter);
	}

	@Override
	protected void resetDependencies() throws PerformanceMonitorException
	{
		// The index into the monitor's sample buffer must be recomputed whenever activation
		// changes the buffer layout.
		_raw_index = ((LinuxPerformanceMonitorImp)_monitor)._sources
				.activeIndexOfCounter(_raw_counter);
		
		// At the moment reset() method is called, all required counters in Linux
		// stat parsers hierarchy have already been activated by a previous code
		// line -> LinuxPerformanceMonitorImp.activateRequiredParsers() The
		// following check verifies that they have, indeed, been activated
		if (_raw_index < 0)
			throw new PerformanceMonitorException("Required counter " + _raw_counter
					+ " has not been activated");
	}

	@Override
	protected void storeValueInBuffer(ByteBuffer buffer)
			throws PerformanceMonitorException
	{
		// getValueFromCounter applies the difference and wraparound handling for this slot.
		_type.store(
				((LinuxPerformanceMonitorImp)_monitor).getValueFromCounter(_raw_index),
				buffer);
	}

	private final LinuxRawCounter _raw_counter;
	private int _raw_index = -1;
}
