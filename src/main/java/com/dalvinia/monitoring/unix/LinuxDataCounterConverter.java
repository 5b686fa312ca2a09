package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;

import java.util.Set;

/**
 * Abstract data counter class used to designate counters that are converters tying back to raw counters.
 *
 */
abstract class LinuxDataCounterConverter extends DataCounter
{
    /**
     * Only the raw counters named by addRequiredCounters are activated and given buffer slots, so
     * every raw counter a subclass reads must be listed there.
     */
    public LinuxDataCounterConverter(LinuxPerformanceMonitorImp monitor, CounterDescriptor counter) {
        super(monitor, counter);
    }

    /** Queries for required raw histories to support this counter. */
    abstract void addRequiredCounters(Set<LinuxRawCounter> required);
}
