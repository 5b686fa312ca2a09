/*
 * Sizes its native collection from a native count of per-cpu structs of 528 bytes each. On every
 * sample, it sums one long field from each struct into the single MajorPageFaults counter.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * Reads per-cpu statistics from a collection of per-cpu structs.
 */
class PerfCpuCollectionReader extends AixStructReader
{
	public PerfCpuCollectionReader()
	throws IOException
	{
		this(new PerfCpuCollectionStruct(EXPECTED_STRUCTURE_SIZE));
	}

	private PerfCpuCollectionReader(PerfCpuCollectionStruct struct)
	{this(struct, struct.getSizePerStructure(), struct.getStructureCount());}

	/**
	 * Size and count come from the caller, so any AixStruct, not only a native collection, can be
	 * read with a given layout.
	 */
	public PerfCpuCollectionReader(AixStruct struct, int struct_size, int struct_count)
	{
		super(struct, new CounterBehavior(LinuxRawCounter.MajorPageFaults, true, IDENTIFIER_LENGTH));
		_structure_count = struct_count;
		_structure_size = struct_size;
	}

	protected PerfCpuCollectionReader(PerfCpuCollectionReader copy)
	{
		super(copy);
		_structure_count = copy._structure_count;
		_structure_size = copy._structure_size;
	}

	public AixStructReader cloneState()
	{return new PerfCpuCollectionReader(this);}

	protected void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)
	throws PerformanceMonitorException, IOException
	{
		// With a count of zero the loop is skipped and 0 is stored.
		long pagefaults = 0;
		for(int idx = 0; idx < _structure_count; ++idx)
			pagefaults += struct.getLong(idx*_structure_size + IDENTIFIER_LENGTH + 24*BYTES_PER_LONG);
		target.put(pagefaults);		// major page faults summed over all cpus
	}

	private final int _structure_count;
	private final int _structure_size;

	/**
	 * The expected size of each per-cpu struct
	 */
	private static final int EXPECTED_STRUCTURE_SIZE = 528;
}
