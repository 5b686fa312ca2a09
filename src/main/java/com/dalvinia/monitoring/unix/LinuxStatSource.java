package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;

/**
 * A source of raw counter values for a {@link LinuxPerformanceMonitorImp}, such as a /proc file,
 * the output of a command or a system structure.
 */
public interface LinuxStatSource extends CounterParserElement
{
    /** Reads the source and puts the values of its active counters into the buffer, in slot order,
     * starting at the buffer's position. */
    void storeCounterValues(LongBuffer results) throws PerformanceMonitorException;

    /** Reads the source once and drops the parts whose data the system does not provide.
     * @return true if nothing of this source applies to the system */
    boolean pruneMissingCounters() throws PerformanceMonitorException;
}
