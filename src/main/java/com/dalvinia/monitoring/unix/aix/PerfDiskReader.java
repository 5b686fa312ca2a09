/*
 * Besides reads and writes, derives disk busy milliseconds by multiplying a tick field by a whole
 * number of milliseconds per tick. That number is computed once from the system's ticks-per-second
 * value.
 */
package com.dalvinia.monitoring.unix.aix;

import com.aldelix.trainer.server.AIXSystem;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Reads disk reads, writes and busy time from the perfstat disk total struct, converting
 * busy ticks to milliseconds.
 */
class PerfDiskReader extends AixStructReader
{
	public PerfDiskReader(AIXSystem system)
	throws IOException
	{this(new PerfDiskStruct(EXPECTED_STRUCTURE_SIZE), system);}

	public PerfDiskReader(AixStruct struct, AIXSystem system)
	throws IOException
	{
		super(struct,
			new CounterBehavior(LinuxRawCounter.DiskReads, true, IDENTIFIER_LENGTH),
			new CounterBehavior(LinuxRawCounter.DiskWrites, true, IDENTIFIER_LENGTH),
			new CounterBehavior(LinuxRawCounter.DiskMillisecondsInIo, true, IDENTIFIER_LENGTH));
		long tickspersec = system.getSystemParameter(2);
		// Integer division: 100 ticks per second gives 10, a non-divisor such as 60 truncates to
		// 16, and 0 throws ArithmeticException.
		_ms_per_tick = 1000/tickspersec;
	}

	protected PerfDiskReader(PerfDiskReader copy)
	{
		super(copy);
		_ms_per_tick = copy._ms_per_tick;
	}

	public AixStructReader cloneState()
	{return new PerfDiskReader(this);}

	protected void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)
	throws PerformanceMonitorException
	{
		// Indices here count longs from the buffer's current position with no identifier skipped,
		// so for a fresh view long 3 is byte 24.
		LongBuffer src = struct.asLongBuffer();
		src.position(3);
		long reads = src.get();
		target.put(reads);
		long readwrites = src.get();
		// The struct holds reads and a combined read-plus-write count, so writes are the
		// difference: 800 combined and 500 reads give 300.
		target.put(readwrites-reads);
		// Absolute get of long 7 (byte 56) that leaves the position unchanged; 40 ticks at 10 ms
		// give 400.
		long diskticks = src.get(7);
		target.put(diskticks * _ms_per_tick);
	}

	private final long _ms_per_tick;

	/**
	 * The expected size of the disk total struct
	 */
	private static final int EXPECTED_STRUCTURE_SIZE = 64;

}
