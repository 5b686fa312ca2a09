/*
 * Extracts AIX partition CPU figures from a 432-byte native structure into six counters. It reads
 * two ints as 32-bit values: virtual CPUs online and entitlement. It then writes physical idle
 * time, a summed consumed time and two more longs read by absolute index, in that order. The order
 * of the put calls must match the order of the CounterBehavior list.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfPartitionReader extends AixStructReader
{
    public PerfPartitionReader()
    {
        this(new PerfPartitionStruct(EXPECTED_STRUCTURE_SIZE));
    }
    public PerfPartitionReader(AixStruct struct)
    {
        super(struct,
              new CounterBehavior(LinuxRawCounter.VirtualCpusOnline,     false, 32),
              new CounterBehavior(LinuxRawCounter.PhysicalCpuEntitlement,false, 32),
              new CounterBehavior(LinuxRawCounter.PhysicalCpuIdle,       true,  64),
              new CounterBehavior(LinuxRawCounter.PhysicalCpuConsumed,   true,  64),
              new CounterBehavior(LinuxRawCounter.PhysicalCpuTimebase,   true,  64),
              new CounterBehavior(LinuxRawCounter.PhysicalCpuSteal,      true,  64));
    }
    protected PerfPartitionReader(PerfPartitionReader copy)
    {
        super(copy);
    }
    @Override
    public AixStructReader cloneState()
    {
        return new PerfPartitionReader(this);
    }

    @Override
    protected void copyValuesFromStruct(final ByteBuffer struct, final LongBuffer target)
    throws PerformanceMonitorException
    {
        // Positions are absolute byte offsets in the structure: the int at byte 80 is read,
        // leaving the position at 84.
        struct.position(80);
        target.put((long)struct.getInt()); // virtual cpus online
        // Skipping 12 + 24 = 36 bytes moves from 84 to 120, where the entitlement int sits.
        struct.position( struct.position() + 12 // skip desired virtual cpus, device, device serial number
                                           + 24 // skip desired, min, max virtual cpus
                       );
        target.put((long)struct.getInt()); // entitlement in processor units
        // After the entitlement int the position is 124, and 36 more bytes bring it to 160, where
        // the long view begins.
        struct.position(struct.position() + 36); // skip all the other "constant" entitlement metrics
        LongBuffer src = struct.asLongBuffer();
        
        // The consumed total adds user, sys, idle and wait; with 10, 5, 80 and 5 it stores idle
        // 80, then total 100.
        long cputotal = src.get(); // pcpus user
        cputotal    += src.get(); // pcpus sys
        long pidle   = src.get(); // pcpus idle
        target.put(pidle);
        cputotal    += pidle;
        cputotal    += src.get(); // pcpus wait 
        target.put(cputotal);     // accrued cpu
        // Absolute gets count from byte 160 and do not move the position: index 8 is byte 224 and
        // index 17 is byte 296.
        target.put(src.get(8));
        target.put(src.get(17));
    }
    
    /**
     * 432 bytes covers the byte 296 long read above, which ends at byte 304.
     */
    private static final int EXPECTED_STRUCTURE_SIZE = 432;
}
