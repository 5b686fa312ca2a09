/*
 * Reads AIX network interface statistics from a 64-byte native structure into seven 64-bit
 * counters. These cover packets and bytes received, receive errors, packets and bytes transmitted,
 * transmit errors and collisions. The copy constructor backs cloneState, and copyValuesFromStruct
 * writes one long per behavior, in the order the behaviors are listed.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfNetinterfaceReader extends AixStructReader
{
    public PerfNetinterfaceReader()
    {
        this(new PerfNetinterfaceStruct(EXPECTED_STRUCTURE_SIZE));
    }
    public PerfNetinterfaceReader(AixStruct struct)
    {
        super(struct,
              new CounterBehavior(LinuxRawCounter.NetworkInterfacePacketsReceived,    true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkInterfaceBytesReceived,      true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkPacketReceptionErrors,       true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkInterfacePacketsTransmitted, true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkInterfaceBytesTransmitted,   true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkPacketTransmissionErrors,    true, 64),
              new CounterBehavior(LinuxRawCounter.NetworkInterfaceTransmitCollisions, true, 64));
    }
    protected PerfNetinterfaceReader(PerfNetinterfaceReader copy)
    {
        super(copy);
    }
    @Override
    public AixStructReader cloneState()
    {
        return new PerfNetinterfaceReader(this);
    }
    @Override
    protected void copyValuesFromStruct(final ByteBuffer struct, final LongBuffer target)
    throws PerformanceMonitorException
    {
        // The long view starts at the byte buffer's current position, so index 0 is the first
        // eight bytes of the structure.
        LongBuffer src = struct.asLongBuffer();
        // Position 1 and limit 8 skip the leading long and copy longs 1 to 7, which are bytes 8 to
        // 63: seven values, one per CounterBehavior.
        src.limit(8).position(1);
        target.put(src);
    }
    
    /**
     * Sixty-four bytes is exactly eight longs.
     */
    private static final int EXPECTED_STRUCTURE_SIZE = 64;
}
