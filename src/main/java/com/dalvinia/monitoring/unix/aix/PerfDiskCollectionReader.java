/*
 * Sums the queue depth of every disk into the single DiskIoQueueLength counter. The struct count
 * comes from the native collection at construction. Each disk struct is 472 bytes, with the depth
 * held as a long at byte 328.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfDiskCollectionReader extends AixStructReader
{
	public PerfDiskCollectionReader()
	throws IOException
	{this(new PerfDiskCollectionStruct(EXPECTED_STRUCTURE_SIZE));}


	/**
	 * Takes the native struct type so that size and count can be read from it before delegating.
	 */
	private PerfDiskCollectionReader(NativeAixStruct struct)
	{this(struct, struct.getSizePerStructure(), struct.getStructureCount());}

	public PerfDiskCollectionReader(AixStruct struct, int structsize, int structcount)
	{
		super(struct, new CounterBehavior(LinuxRawCounter.DiskIoQueueLength, false, IDENTIFIER_LENGTH));
		_structure_size = structsize;
		_structure_count = structcount;
	}

	protected PerfDiskCollectionReader(PerfDiskCollectionReader copy)
	{
		super(copy);
		_structure_count = copy._structure_count;
		_structure_size = copy._structure_size;
	}

	public AixStructReader cloneState()
	{return new PerfDiskCollectionReader(this);}


	protected void copyValuesFromStruct(ByteBuffer struct, LongBuffer target)
	throws PerformanceMonitorException, IOException
	{
		long queuelength = 0;
		for(int idx = 0; idx < _structure_count; ++idx)
			queuelength += struct.getLong(idx*_structure_size + qdepth_byte_index);
		target.put(queuelength);	// queue depths summed over all disks
	}

	/**
	 * The byte offset of the qdepth field in each disk struct
	 */
	private static final int qdepth_byte_index = 328;

	private final int _structure_count;
	private final int _structure_size;

	/**
	 * The expected size of each disk struct
	 */
	private static final int EXPECTED_STRUCTURE_SIZE = 472;
}
