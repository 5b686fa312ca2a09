/*
 * Defines the fixed set of Unix metric descriptors, each tying a PredefinedMetricDefinition and a
 * preferred sample type to one primary LinuxRawCounter and, optionally, secondary counters with a
 * scalar and a base. The public constants are built once, when the class initializes, through the
 * two private constructors, so no code outside this class can construct more of them. When a
 * monitor asks a descriptor for a counter, createPreferredCounterFor turns the stored data into a
 * LinuxUnformattedDataCounter when there are no secondary counters, or a LinuxFormattedDataCounter
 * when there are. Two constants are VirtualCpuUsageDescriptor instances instead and are built
 * through that class.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

/**
 * Descriptor whose counter-building data sits in four transient fields; Java serialization does
 * not write transient fields, so a serialized descriptor does not carry them.
 */
public class PredefinedUnixCounterDescriptor
extends PredefinedCounterDescriptor
{
    /**
     * Raw counter handed to whichever counter class createPreferredCounterFor picks; every
     * constant built by this class sets it.
     */
    private final transient LinuxRawCounter     _primary_counter;
    /**
     * Null selects the unformatted counter; a non-null array is stored by reference, not copied,
     * and goes to LinuxFormattedDataCounter with the primary counter. Every non-null array in this
     * class has exactly one element except U_DSK_SERVICE_TIME's, which has three.
     */
    private final transient LinuxRawCounter[]   _secondary_counters;
    /**
     * Scalar and base are read only on the formatted path; the three-argument constructor fills
     * both with 0.0.
     */
    private final transient double              _scalar;
    private final transient double              _base;

    private static final    long      serialVersionUID = -2802341180018977220L; 


    /**
     * Idle time against total CPU time; the negative scalar with a base of 100 sets it apart from
     * the steal-time percentages below, which pair a scalar of 100 with a base of 0.
     */
    public static final PredefinedCounterDescriptor     U_PROCESSOR_UTILIZATION =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PCT,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.CpuIdleTime,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.CpuTotalTime},
                                                                        -100.0, 100.0);
    /**
     * Built by VirtualCpuUsageDescriptor rather than this class's constructors; it is given a
     * metric, a raw counter and a number, here 1 and for the entitlement descriptor 100.
     */
    public static final PredefinedCounterDescriptor     U_PHYSICAL_PROCESSOR_UTILIZATION = 
                                    new VirtualCpuUsageDescriptor(PredefinedMetricDefinition.VIRTUAL_CPU_PCT,
                                                                  LinuxRawCounter.VirtualCpusOnline, 1);
    public static final PredefinedCounterDescriptor     U_CPU_ENTITLEMENT_UTILIZATION = 
                                    new VirtualCpuUsageDescriptor(PredefinedMetricDefinition.ENTITLEMENT_CPU_PCT,
                                                                  LinuxRawCounter.PhysicalCpuEntitlement, 100);
    /**
     * Steal time against total CPU time, with scalar 100 and base 0, stored as an INT sample.
     */
    public static final PredefinedCounterDescriptor     U_CPU_STEAL_TIME =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_STEAL_PCT,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.CpuStealTime,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.CpuTotalTime},
                                                                        100.0, 0.0);
    /**
     * Physical steal is taken against the physical consumed counter, not against CpuTotalTime as
     * in U_CPU_STEAL_TIME.
     */
    public static final PredefinedCounterDescriptor     U_PHYSICAL_CPU_STEAL =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.PHYSICAL_CPU_STEAL_PCT,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.PhysicalCpuSteal,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.PhysicalCpuConsumed},
                                                                        100.0, 0.0);
    /**
     * Per-second rate pattern used by most constants below: the primary counter, NanoTime as the
     * single secondary, LinuxFormattedDataCounter.NsPerS as scalar and a base of 0.
     */
    public static final PredefinedCounterDescriptor     U_CONTEXT_SWITCHES_PERSEC = 
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.ContextSwitches,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    /**
     * Three-argument form with no secondary counters, so the value comes from a
     * LinuxUnformattedDataCounter over ProcessesRunning alone.
     */
    public static final PredefinedCounterDescriptor     U_THREAD_QUEUE_LENGTH = 
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.ProcessesRunning);
/**
 * Uses the same (-100, 100) pair as U_PROCESSOR_UTILIZATION, here with claimable memory against
 * total memory.
 */
public static final PredefinedCounterDescriptor     U_MEMORY_UTILIZATION =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.MemClaimable,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.MemTotal},
                                                                        -100.0, 100.0);
    /**
     * Cache memory against total memory with the (100, 0) pair, the same form as U_CPU_STEAL_TIME.
     */
    public static final PredefinedCounterDescriptor     U_CACHE_MEMORY_RATIO =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CACHE_MEMORY_ALLOCATION_RATIO,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.MemCache,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.MemTotal},
                                                                        100.0, 0.0);
    public static final PredefinedCounterDescriptor     U_MAJOR_PAGE_FAULTS =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_MAJOR_PAGE_FAULTS_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.MajorPageFaults,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    
    /**
     * Page-in and page-out rates keep the NanoTime and NsPerS arguments but prefer DOUBLE_TYPE
     * samples rather than INT_TYPE.
     */
    public static final PredefinedCounterDescriptor     U_PAGE_INS_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGEINS_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.PagesRead,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_PAGE_OUTS_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGEOUTS_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.PagesWritten,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    /**
     * The scalar is 100.0 times NsPerMs rather than NsPerS, pairing a percentage factor with a
     * different time-unit constant against the NanoTime secondary.
     */
    public static final PredefinedCounterDescriptor     U_IO_TIME_UTILIZED =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.DiskMillisecondsInIo,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        100.0 * LinuxFormattedDataCounter.NsPerMs, 0.0);
    /**
     * Only descriptor with more than one secondary counter: queue length, reads and writes are
     * passed in this order after the weighted-milliseconds primary, with scalar 1.0 and base 0,
     * and LinuxFormattedDataCounter receives them in that order.
     */
    public static final PredefinedCounterDescriptor     U_DSK_SERVICE_TIME =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.DiskWeightedMillisecondsInIo,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.DiskIoQueueLength,
                                                                                              LinuxRawCounter.DiskReads, 
                                                                                              LinuxRawCounter.DiskWrites},
                                                                        1.0, 0.0);
    /**
     * Queue length read on the unformatted path, while U_DSK_SERVICE_TIME uses the same raw
     * counter as a secondary.
     */
    public static final PredefinedCounterDescriptor     U_DSK_QUEUE_LENGTH =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_QUEUE_LENGTH,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.DiskIoQueueLength);
    /**
     * Disk read and write rates follow the per-second pattern with DOUBLE_TYPE samples.
     */
    public static final PredefinedCounterDescriptor     U_DSK_READS_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_READS_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.DiskReads,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_DSK_WRITES_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_WRITES_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.DiskWrites,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    /**
     * Packet and byte rates for network interfaces follow the per-second pattern with INT_TYPE
     * samples.
     */
    public static final PredefinedCounterDescriptor     U_NET_PACK_RX_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkInterfacePacketsReceived,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_NET_PACK_TX_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkInterfacePacketsTransmitted,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_NET_BYTES_RX_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkInterfaceBytesReceived,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_NET_BYTES_TX_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkInterfaceBytesTransmitted,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    /**
     * The error, collision and connection-count descriptors below use the three-argument form and
     * so produce unformatted counters over one raw counter each; U_TCP_CONNECTIONS_ESTAB_PERSEC
     * and U_TCP_SEGMENTS_RETRANSMITTED are the per-second exceptions.
     */
    public static final PredefinedCounterDescriptor     U_NET_RX_ERRORS =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_RX_ERRORS,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkPacketReceptionErrors);
    public static final PredefinedCounterDescriptor     U_NET_TX_ERRORS =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_TX_ERRORS,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkPacketTransmissionErrors);
    public static final PredefinedCounterDescriptor     U_NET_COLLISIONS =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.NetworkInterfaceTransmitCollisions);
    public static final PredefinedCounterDescriptor     U_TCP_CONNECTIONS_ESTAB =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.TcpEstablishedConnections);
    /**
     * Rate built over the total-established counter, whereas U_TCP_CONNECTIONS_ESTAB reads the
     * current established count directly.
     */
    public static final PredefinedCounterDescriptor     U_TCP_CONNECTIONS_ESTAB_PERSEC =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.TcpTotalEstablishedConnections,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    public static final PredefinedCounterDescriptor     U_TCP_CONNECTIONS_FAILED =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES,
                                                                        DataSampleType.INT_TYPE,
                                                                        LinuxRawCounter.TcpEstablishedConnectionFailures);
    public static final PredefinedCounterDescriptor     U_TCP_SEGMENTS_RETRANSMITTED =
                                    new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC,
                                                                        DataSampleType.DOUBLE_TYPE,
                                                                        LinuxRawCounter.TcpSegmentsRetransmitted,
                                                                        new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
                                                                        LinuxFormattedDataCounter.NsPerS, 0.0);
    
    /**
     * Stores its arguments as given, with no null or range checks, so whatever is passed here
     * reaches createPreferredCounterFor unchanged.
     */
    private PredefinedUnixCounterDescriptor(PredefinedMetricDefinition metric_def,
                                            DataSampleType pref_sampletype,
                                            LinuxRawCounter primary_counter,
                                            LinuxRawCounter[] secondary_counters,
                                            double scalar,
                                            double base)
    {
        super(metric_def, pref_sampletype);
        _primary_counter = primary_counter;
        _secondary_counters = secondary_counters;
        _scalar = scalar;
        _base = base;
    }

    /**
     * Form for single-counter metrics; its null secondaries are what later select the unformatted
     * counter.
     */
    private PredefinedUnixCounterDescriptor(PredefinedMetricDefinition metric_def,
                                            DataSampleType pref_sampletype,
                                            LinuxRawCounter primary_counter)
    {
        this(metric_def, pref_sampletype, primary_counter, null, 0.0, 0.0);
    }


    /**
     * Returns null for any monitor that is not a LinuxPerformanceMonitorImp, so such monitors get
     * no counter from this descriptor. For example, U_DSK_QUEUE_LENGTH yields a
     * LinuxUnformattedDataCounter on DiskIoQueueLength, while U_DSK_READS_PERSEC yields a
     * LinuxFormattedDataCounter with DiskReads, {NanoTime}, NsPerS and 0.0. Each call builds a new
     * counter object.
     */
    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
    throws PerformanceMonitorException 
    {
        if (!(monitor instanceof LinuxPerformanceMonitorImp))
            return null;
        LinuxPerformanceMonitorImp  lpm = (LinuxPerformanceMonitorImp) monitor;
        DataCounter counter;
        // The null check alone decides the counter kind; an empty array would still take the
        // formatted path.
        if (_secondary_counters == null) {
            counter = new LinuxUnformattedDataCounter(lpm, this, _primary_counter);
        } else {
            counter = new LinuxFormattedDataCounter(lpm, this, _primary_counter,
                                                    _secondary_counters, _scalar, _base);
        }
        return counter;
    }

}
