/*
 * Copies idle time, total time and context switches from one cpu-total struct, in the order its
 * CounterBehaviors are declared.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Reads total cpu statistics from the perfstat cpu total struct.
 */
class PerfCpuReader extends AixStructReader
{
	public PerfCpuReader()
	{this(new PerfCpuStruct(EXPECTED_STRUCTURE_SIZE));}

	public PerfCpuReader(AixStruct struct)
	{
		super(struct,	new CounterBehavior(LinuxRawCounter.CpuIdleTime, true, IDENTIFIER_LENGTH),
					new CounterBehavior(LinuxRawCounter.CpuTotalTime, true, IDENTIFIER_LENGTH),
					new CounterBehavior(LinuxRawCounter.ContextSwitches, true, IDENTIFIER_LENGTH));
	}

	protected PerfCpuReader(PerfCpuReader copy)
	{super(copy);}

	public AixStructReader cloneState()
	{return new PerfCpuReader(this);}

	protected void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)
	throws PerformanceMonitorException
	{
		// Skips the identifier and one long, so the long view starts at byte 72, and position 1 in
		// it is byte 80.
		struct.position(IDENTIFIER_LENGTH + BYTES_PER_LONG);
		LongBuffer src = struct.asLongBuffer();
		src.position(1);
		long total = src.get();
		total += src.get();
		long idle = src.get();
		target.put(idle);
		// Total is the sum of the four consecutive longs starting at byte 80, with idle being the
		// third.
		total += idle;
		total += src.get();
		target.put(total);
		// Context switches are the next long, at byte 112.
		target.put(src.get());
	}

	/**
	 * The expected size of the cpu total struct
	 */
	private static final int EXPECTED_STRUCTURE_SIZE = 624;

}
