/*
 * Reads two TCP counters from the 720-byte AIX protocol structure selected by the name "tcp":
 * total established connections and connection failures.
 */
package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.unix.CounterBehavior;
import com.dalvinia.monitoring.unix.LinuxRawCounter;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

class PerfTcpProtocolReader extends AixStructReader
{
    public PerfTcpProtocolReader()
    {
        this(new PerfProtocolStruct(EXPECTED_STRUCTURE_SIZE, PerfProtocolStruct.PROTOCOL_TCP));
    }
    public PerfTcpProtocolReader(AixStruct struct)
    {
        super(struct, 
              new CounterBehavior(LinuxRawCounter.TcpTotalEstablishedConnections,      true, 64),
              new CounterBehavior(LinuxRawCounter.TcpEstablishedConnectionFailures,    true, 64));
    }
    protected PerfTcpProtocolReader(PerfTcpProtocolReader copy)
    {
        super(copy);
    }
    @Override
    public AixStructReader cloneState()
    {
        return new PerfTcpProtocolReader(this);
    }
    @Override
    protected void copyValuesFromStruct(final ByteBuffer struct, final LongBuffer target)
    throws PerformanceMonitorException
    {
        // The statistics start at byte 64, right after the 64-byte name field, so the long view
        // counts from there.
        struct.position(64);
        LongBuffer src = struct.asLongBuffer();
        // Position 5 and limit 7 copy longs 5 and 6, which are bytes 104 to 119, one per
        // CounterBehavior.
        src.limit(7).position(5);
        target.put(src);    
    }
    
    private static final int EXPECTED_STRUCTURE_SIZE = 720;
}
