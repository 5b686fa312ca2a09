package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.AccumulatingDataCounter;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A predefined counter measured on Windows through a PDH counter. The object and counter are
 * named in English and translated with the monitor's NLS rule; a resolver picks the instances.
 * When several instances are measured, the counter reports their sum.
 */
public class PredefinedWindowsCounterDescriptor extends PredefinedCounterDescriptor
{
    /** Resolves the path as it stands, for objects that have no instances. */
    static final WindowsCounterPathResolver NO_INSTANCE_RESOLVER =
            path -> Collections.singletonList(path.resolveCounterPath());

    /** Resolves to the "_Total" instance of the object. */
    static final WindowsCounterPathResolver TOTAL_INSTANCE_RESOLVER = new InstanceSubsetResolver("_Total");

    /** Resolves to the "__Total__" instance that ASP.NET application objects keep. */
    static final WindowsCounterPathResolver ASP_TOTAL_INSTANCE_RESOLVER = new InstanceSubsetResolver("__Total__");

    /** Resolves to the "_Global_" instance of the .NET CLR objects. */
    static final WindowsCounterPathResolver CLR_GLOBAL_INSTANCE_RESOLVER = new InstanceSubsetResolver("_Global_");

    private final transient String _object_name;
    private final transient String _counter_name;
    private final transient WindowsCounterPathResolver _resolver;
    private final transient int _format_flags;

    private static final long serialVersionUID = 5286349186702734514L;

    PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition metric_def, DataSampleType pref_sampletype,
                                       String object_name, String counter_name,
                                       WindowsCounterPathResolver resolver, int format_flags)
    {
        super(metric_def, pref_sampletype);
        if (object_name == null || counter_name == null || resolver == null)
            throw new NullPointerException();
        _object_name = object_name;
        _counter_name = counter_name;
        _resolver = resolver;
        _format_flags = format_flags;
    }

    PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition metric_def, DataSampleType pref_sampletype,
                                       String object_name, String counter_name,
                                       WindowsCounterPathResolver resolver)
    {
        this(metric_def, pref_sampletype, object_name, counter_name, resolver, WindowsPerformanceCounter.PDH_DEFAULT_FMT_FLAGS);
    }

    /**
     * The paths of the instances this counter measures on a Windows monitor; none on other monitors.
     */
    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
    {
        if (!(monitor instanceof WindowsMonitorImp))
            return Collections.emptyList();
        final WindowsMonitorImp wmon = (WindowsMonitorImp) monitor;
        final WindowsCounterPath path = new WindowsCounterPath();
        path.setHostName(wmon.getPdhHostName());
        path.setObjectName(wmon.getNlsNamingRule(), _object_name);
        path.setCounterName(wmon.getNlsNamingRule(), _counter_name);
        try {
            return _resolver.resolvePaths(path);
        } catch (IOException ex) {
            throw new PerformanceMonitorException("Unable to resolve counter \\" + _object_name + "\\" + _counter_name, ex);
        }
    }

    /**
     * Creates a PDH counter for the single resolved path, or a sum of the counters when the
     * resolver gives several. Returns null for monitors that are not Windows monitors.
     */
    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
    {
        if (!(monitor instanceof WindowsMonitorImp))
            return null;
        final WindowsMonitorImp wmon = (WindowsMonitorImp) monitor;
        final List<String> paths = getWindowsPaths(wmon);
        if (paths.isEmpty())
            throw new PerformanceMonitorException("No instances of counter \\" + _object_name + "\\" + _counter_name);
        final List<WindowsPerformanceCounter> counters = new ArrayList<WindowsPerformanceCounter>(paths.size());
        for (String path : paths) {
            final WindowsPerformanceCounter counter = new WindowsPerformanceCounter(wmon, this, path);
            counter.setPdhFormatFlags(_format_flags);
            counters.add(counter);
        }
        if (counters.size() == 1)
            return counters.get(0);
        return new AccumulatingDataCounter(wmon, this, counters);
    }

    private static PredefinedWindowsCounterDescriptor total(PredefinedMetricDefinition def, DataSampleType type, String object, String counter)
    {
        return new PredefinedWindowsCounterDescriptor(def, type, object, counter, TOTAL_INSTANCE_RESOLVER);
    }

    private static PredefinedWindowsCounterDescriptor single(PredefinedMetricDefinition def, DataSampleType type, String object, String counter)
    {
        return new PredefinedWindowsCounterDescriptor(def, type, object, counter, NO_INSTANCE_RESOLVER);
    }

    private static PredefinedWindowsCounterDescriptor clr(PredefinedMetricDefinition def, DataSampleType type, String object, String counter)
    {
        return new PredefinedWindowsCounterDescriptor(def, type, object, counter, CLR_GLOBAL_INSTANCE_RESOLVER);
    }

    private static PredefinedWindowsCounterDescriptor aspApp(PredefinedMetricDefinition def, DataSampleType type, String counter)
    {
        return new PredefinedWindowsCounterDescriptor(def, type, "ASP.NET Applications", counter, ASP_TOTAL_INSTANCE_RESOLVER);
    }

    private static PredefinedWindowsCounterDescriptor network(PredefinedMetricDefinition def, DataSampleType type, String counter)
    {
        return new PredefinedWindowsCounterDescriptor(def, type, "Network Interface", counter,
                                                      OmitInstanceResolver.getNetworkInterfaceResolver());
    }

    // ------- Processor

    public static final PredefinedCounterDescriptor W_PROCESSOR_UTILIZATION_PDH =
            total(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE, "Processor", "% Processor Time");

    /** Measured by the local system itself, without PDH. */
    public static final PredefinedCounterDescriptor W_PROCESSOR_UTILIZATION_LOCAL = new LocalProcessorUtilizationDescriptor();

    public static final PredefinedCounterDescriptor W_CONTEXT_SWITCHES_PERSEC =
            single(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC, DataSampleType.INT_TYPE, "System", "Context Switches/sec");

    public static final PredefinedCounterDescriptor W_THREAD_QUEUE_LENGTH =
            single(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH, DataSampleType.INT_TYPE, "System", "Processor Queue Length");

    // ------- Memory

    public static final PredefinedCounterDescriptor W_MEMORY_UTILIZATION =
            single(PredefinedMetricDefinition.MEMORY_PCT, DataSampleType.INT_TYPE, "Memory", "% Committed Bytes In Use");

    public static final PredefinedCounterDescriptor W_CACHE_MEMORY_SIZE =
            single(PredefinedMetricDefinition.CACHE_MEMORY_ALLOCATION, DataSampleType.LONG_TYPE, "Memory", "Cache Bytes");

    public static final PredefinedCounterDescriptor W_PAGE_READS_PERSEC =
            single(PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC, DataSampleType.DOUBLE_TYPE, "Memory", "Page Reads/sec");

    public static final PredefinedCounterDescriptor W_PAGE_WRITES_PERSEC =
            single(PredefinedMetricDefinition.MEMORY_PAGE_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, "Memory", "Page Writes/sec");

    // ------- Disk

    public static final PredefinedCounterDescriptor W_IO_TIME_UTILIZED =
            total(PredefinedMetricDefinition.DISK_PCT_IOTIME, DataSampleType.INT_TYPE, "PhysicalDisk", "% Disk Time");

    /** PDH reports seconds; scaled by 1000 to the milliseconds the Unix counter reports. */
    public static final PredefinedCounterDescriptor W_DSK_SERVICE_TIME =
            new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME, DataSampleType.DOUBLE_TYPE,
                                                   "PhysicalDisk", "Avg. Disk sec/Transfer", TOTAL_INSTANCE_RESOLVER,
                                                   WindowsPerformanceCounter.PDH_FMT_1000);

    public static final PredefinedCounterDescriptor W_DSK_QUEUE_LENGTH =
            total(PredefinedMetricDefinition.DISK_QUEUE_LENGTH, DataSampleType.INT_TYPE, "PhysicalDisk", "Current Disk Queue Length");

    public static final PredefinedCounterDescriptor W_DSK_READS_PERSEC =
            total(PredefinedMetricDefinition.DISK_READS_PERSEC, DataSampleType.DOUBLE_TYPE, "PhysicalDisk", "Disk Reads/sec");

    public static final PredefinedCounterDescriptor W_DSK_WRITES_PERSEC =
            total(PredefinedMetricDefinition.DISK_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, "PhysicalDisk", "Disk Writes/sec");

    // ------- Network, summed over the interfaces other than the loopback

    public static final PredefinedCounterDescriptor W_NET_PACK_RX_PERSEC =
            network(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, DataSampleType.INT_TYPE, "Packets Received/sec");

    public static final PredefinedCounterDescriptor W_NET_PACK_TX_PERSEC =
            network(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC, DataSampleType.INT_TYPE, "Packets Sent/sec");

    public static final PredefinedCounterDescriptor W_NET_BYTES_RX_PERSEC =
            network(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE, "Bytes Received/sec");

    public static final PredefinedCounterDescriptor W_NET_BYTES_TX_PERSEC =
            network(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE, "Bytes Sent/sec");

    public static final PredefinedCounterDescriptor W_NET_RX_ERRORS =
            network(PredefinedMetricDefinition.NETWORK_RX_ERRORS, DataSampleType.INT_TYPE, "Packets Received Errors");

    public static final PredefinedCounterDescriptor W_NET_TX_ERRORS =
            network(PredefinedMetricDefinition.NETWORK_TX_ERRORS, DataSampleType.INT_TYPE, "Packets Outbound Errors");

    // ------- TCP

    public static final PredefinedCounterDescriptor W_TCP_CONNECTIONS_ESTAB =
            single(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE, "TCPv4", "Connections Established");

    public static final PredefinedCounterDescriptor W_TCP_CONNECTIONS_FAILED =
            single(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES, DataSampleType.INT_TYPE, "TCPv4", "Connection Failures");

    public static final PredefinedCounterDescriptor W_TCP_SEGMENTS_RETRANSMITTED =
            single(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC, DataSampleType.DOUBLE_TYPE, "TCPv4", "Segments Retransmitted/sec");

    // ------- .NET CLR and ASP.NET

    /** The .NET CLR and ASP.NET counters, measured on Windows only. */
    public static final List<PredefinedCounterDescriptor> ASP_DOTNET_COUNTERS = Collections.unmodifiableList(Arrays.<PredefinedCounterDescriptor>asList(
            clr(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS_PERSEC, DataSampleType.DOUBLE_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown / sec"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS, DataSampleType.INT_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_APPDOMAINS, DataSampleType.INT_TYPE, ".NET CLR Loading", "Current appdomains"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_ASSEMBLIES, DataSampleType.INT_TYPE, ".NET CLR Loading", "Current Assemblies"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_LOADER_HEAP, DataSampleType.LONG_TYPE, ".NET CLR Loading", "Bytes in Loader Heap"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_MEM_BYTES, DataSampleType.LONG_TYPE, ".NET CLR Memory", "# Bytes in all Heaps"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_MEM_G0_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 0 Collections"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_MEM_G1_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 1 Collections"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_MEM_G2_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 2 Collections"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME, DataSampleType.INT_TYPE, ".NET CLR Memory", "% Time in GC"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_RATE, DataSampleType.DOUBLE_TYPE, ".NET CLR LocksAndThreads", "Contention Rate / sec"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "Current Queue Length"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTIONS, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "Total # of Contentions"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_THREAD_LOGICAL_COUNT, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "# of current logical Threads"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_THREAD_PHYSICAL_COUNT, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "# of current physical Threads"),
            clr(PredefinedMetricDefinition.DOTNET_CLR_THREAD_RECOGNIZED_COUNT, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "# of current recognized threads"),
            single(PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS, DataSampleType.INT_TYPE, "ASP.NET", "Application Restarts"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Rejected"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_DISCONNECTED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Disconnected"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_CURRENT, DataSampleType.INT_TYPE, "ASP.NET", "Requests Current"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUEST_EXECUTION_TIME, DataSampleType.INT_TYPE, "ASP.NET", "Request Execution Time"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_QUEUED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Queued"),
            single(PredefinedMetricDefinition.ASPDOTNET_REQUEST_WAIT_TIME, DataSampleType.INT_TYPE, "ASP.NET", "Request Wait Time"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_ENTRIES, DataSampleType.INT_TYPE, "Cache Total Entries"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO, DataSampleType.DOUBLE_TYPE, "Cache Total Hit Ratio"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HITS, DataSampleType.INT_TYPE, "Cache Total Hits"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_MISSES, DataSampleType.INT_TYPE, "Cache Total Misses"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE, DataSampleType.DOUBLE_TYPE, "Cache Total Turnover Rate"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, DataSampleType.INT_TYPE, "Pipeline Instance Count"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_COMPILATIONS_TOTAL, DataSampleType.INT_TYPE, "Compilations Total"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC, DataSampleType.DOUBLE_TYPE, "Errors Unhandled During Execution/sec"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE, DataSampleType.DOUBLE_TYPE, "Errors Total/Sec"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_EXECUTING, DataSampleType.INT_TYPE, "Requests Executing"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE, DataSampleType.INT_TYPE, "Requests In Application Queue"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND, DataSampleType.INT_TYPE, "Requests Not Found"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED, DataSampleType.INT_TYPE, "Requests Not Authorized"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT, DataSampleType.INT_TYPE, "Requests Timed Out"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_SUCCEEDED, DataSampleType.INT_TYPE, "Requests Succeeded"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_PERSEC, DataSampleType.DOUBLE_TYPE, "Requests/Sec"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ACTIVE, DataSampleType.INT_TYPE, "Sessions Active"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ABANDONED, DataSampleType.INT_TYPE, "Sessions Abandoned"),
            aspApp(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_TIMED_OUT, DataSampleType.INT_TYPE, "Sessions Timed Out")));
}
