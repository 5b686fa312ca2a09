package com.dalvinia.monitoring.unix;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The raw values read from a Unix system, from which the monitor's counters are derived. The
 * names are the ones the configuration files list under their "Counters" keys.
 */
public enum LinuxRawCounter
{
    /** Clock time in nanoseconds, the divisor of every rate. */
    NanoTime,

    /** Time the processors spent idle. */
    CpuIdleTime,
    /** Time the processors spent in any state. */
    CpuTotalTime,
    /** Time a virtual processor waited for the hypervisor. */
    CpuStealTime,
    ContextSwitches,
    /** Processes running or ready to run. */
    ProcessesRunning,

    /** Physical processor time consumed by the partition (AIX). */
    PhysicalCpuConsumed,
    /** Physical processor time the partition left idle (AIX). */
    PhysicalCpuIdle,
    /** Ticks of the physical processor timebase (AIX). */
    PhysicalCpuTimebase,
    /** Physical processor time given to other partitions (AIX). */
    PhysicalCpuSteal,
    /** Processor entitlement of the partition, in hundredths of a processor (AIX). */
    PhysicalCpuEntitlement,
    /** Virtual processors online in the partition (AIX). */
    VirtualCpusOnline,

    MemTotal,
    /** Memory that is free or can be reclaimed at once: free, buffers and cache. */
    MemClaimable,
    MemCache,
    MajorPageFaults,
    PagesRead,
    PagesWritten,

    DiskReads,
    DiskWrites,
    DiskIoQueueLength,
    DiskMillisecondsInIo,
    DiskWeightedMillisecondsInIo,

    NetworkInterfacePacketsReceived,
    NetworkInterfacePacketsTransmitted,
    NetworkInterfaceBytesReceived,
    NetworkInterfaceBytesTransmitted,
    NetworkPacketReceptionErrors,
    NetworkPacketTransmissionErrors,
    NetworkInterfaceTransmitCollisions,

    /** Connections currently established. */
    TcpEstablishedConnections,
    /** Connections established since the system started. */
    TcpTotalEstablishedConnections,
    TcpEstablishedConnectionFailures,
    TcpSegmentsRetransmitted;

    /**
     * @return a new set of the counters only AIX partitions provide, which a Linux monitor omits
     */
    public static EnumSet<LinuxRawCounter> getAixSpecificCounters()
    {
        return EnumSet.of(PhysicalCpuConsumed, PhysicalCpuIdle, PhysicalCpuTimebase, PhysicalCpuSteal,
                          PhysicalCpuEntitlement, VirtualCpusOnline);
    }

    /**
     * @return the counters that older Linux kernels or virtual machines may lack, whose absence
     * is no cause for logging the system files
     */
    public static Set<LinuxRawCounter> getLinuxOptionalCounters()
    {
        return LINUX_OPTIONAL;
    }

    private static final Set<LinuxRawCounter> LINUX_OPTIONAL = Collections.unmodifiableSet(
            EnumSet.of(CpuStealTime, DiskIoQueueLength, DiskMillisecondsInIo, DiskWeightedMillisecondsInIo));
}
