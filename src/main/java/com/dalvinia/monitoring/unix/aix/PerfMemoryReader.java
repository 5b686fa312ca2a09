/*
 * Reads the 26-long memory total struct. It copies longs 1 and 2 as MemTotal and MemClaimable, and
 * longs 7 and 8 as PagesRead and PagesWritten, matching the order its counters are declared.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfMemoryReader extends AixStructReader
{
	public PerfMemoryReader()
	{this(new PerfMemoryStruct(EXPECTED_STRUCTURE_SIZE));}

	public PerfMemoryReader(AixStruct struct)
	{
		super(struct,
			new CounterBehavior(LinuxRawCounter.MemTotal, false, IDENTIFIER_LENGTH),
			new CounterBehavior(LinuxRawCounter.MemClaimable, false, IDENTIFIER_LENGTH),
			new CounterBehavior(LinuxRawCounter.PagesRead, true, IDENTIFIER_LENGTH),
			new CounterBehavior(LinuxRawCounter.PagesWritten, true, IDENTIFIER_LENGTH));
	}

	protected PerfMemoryReader(PerfMemoryReader copy)
	{super(copy);}

	public AixStructReader cloneState()
	{return new PerfMemoryReader(this);}

	protected void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)
	throws PerformanceMonitorException
	{
		LongBuffer src = struct.asLongBuffer();
		// Limit is set before position because a position beyond the current limit throws
		// IllegalArgumentException; with position(7) first, the earlier limit of 3 would reject
		// it.
		src.limit(3).position(1);
		// Bulk put copies the two remaining longs and advances target past them.
		target.put(src);
		src.limit(9).position(7);
		target.put(src);
	}

	/**
	 * The expected size of the memory total struct
	 */
	private static final int EXPECTED_STRUCTURE_SIZE = 26 * 8;
}
