/*
 * Wraps one Windows descriptor and one Unix descriptor for the same metric, plus an optional HTTP
 * key, so a caller can get a counter for that metric without knowing the monitor type. The
 * constructor takes the metric type from the Unix descriptor and rejects a Windows descriptor for
 * a different metric. createPreferredCounterFor and getWindowsPaths pick a path by the monitor's
 * runtime type and hand the call to the matching platform descriptor. The shared instances are
 * static fields, so each pairing is built and checked while the class is initialised.
 */
package com.dalvinia.monitoring;

import com.dalvinia.monitoring.http.HttpMonitorImp;
import com.dalvinia.monitoring.http.HttpPerformanceCounter;
import com.dalvinia.monitoring.unix.LinuxPerformanceMonitorImp;
import com.dalvinia.monitoring.unix.PredefinedUnixCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitorImp;
import com.dalvinia.util.Utils;

import java.util.List;

class GenericCounterDescriptor extends PredefinedCounterDescriptor implements CounterDescriptor {
    /**
     * Used only when the monitor is a WindowsMonitorImp; when it is null, both overrides fall
     * through to their other branches.
     */
    private final transient CounterDescriptor _windows_descriptor;
    private final transient PredefinedCounterDescriptor _unix_descriptor;
    /**
     * Returned by getHttpKey; when null, HTTP monitors get no counter from
     * createPreferredCounterFor.
     */
    private final transient String _http_key;

    private GenericCounterDescriptor(final String httpkey,
                                    final CounterDescriptor winctr, 
                                     final PredefinedCounterDescriptor nixctr) {
        // The base state uses the Unix descriptor's metric type, and the preferred sample type is
        // whichever of the two platform preferences Utils.max ranks higher, cast back to
        // DataSampleType.
        super(nixctr._predefined_metric_type, (DataSampleType) Utils.max(
                winctr.getPreferredDataSampleType(),
                nixctr.getPreferredDataSampleType()));
        // Both platform descriptors must describe the same metric. Java allows this check only
        // after the super call, and because every instance is a static field, a mismatched pair
        // fails while the class is initialised.
        if (!winctr.getMetricDefinition().equals(nixctr._predefined_metric_type)) {
            throw new IllegalArgumentException(winctr.getMetricDefinition() + " != " + nixctr._predefined_metric_type);
        }
        _http_key = httpkey;
        _windows_descriptor = winctr;
        _unix_descriptor = nixctr;
    }
    
    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp imp) throws PerformanceMonitorException {
        // Windows monitors use the Windows descriptor's own paths; any other monitor type gets the
        // inherited result.
        if (imp instanceof WindowsMonitorImp && _windows_descriptor != null) {
            return _windows_descriptor.getWindowsPaths(imp);
        }
        return super.getWindowsPaths(imp);
    }

    @Override
    public String getHttpKey() {
        return _http_key;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
        // Stays null when no branch matches, for example an HTTP monitor whose key is null, or a
        // monitor that is none of the three types.
        DataCounter counter = null; // default, return null
        // The branches are tested in order, Windows, then HTTP, then Linux, and at most one of
        // them runs.
        if (monitor instanceof WindowsMonitorImp && _windows_descriptor != null) {
            counter = _windows_descriptor.createPreferredCounterFor(monitor);
        }
        else if (monitor instanceof HttpMonitorImp && getHttpKey() != null) {
            // The HTTP counter receives this generic descriptor, not a platform one, so it is tied
            // to the key that getHttpKey returns.
            counter = new HttpPerformanceCounter((HttpMonitorImp) monitor, this);  
        }
        else if (monitor instanceof LinuxPerformanceMonitorImp && _unix_descriptor != null) {
            counter = _unix_descriptor.createPreferredCounterFor(monitor);
        }
        return counter;
    }
    
    // Known generics definitions
    // CHECKSTYLE:OFF
    static final GenericCounterDescriptor G_PROCESSOR_UTILIZATION = new GenericCounterDescriptor("CPU%", PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH, PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION);
    /**
     * A null key means HTTP monitors get a null counter for this metric; only the processor and
     * memory pairings carry a key.
     */
    static final GenericCounterDescriptor G_CONTEXT_SWITCHES_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_CONTEXT_SWITCHES_PERSEC, PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC);
    static final GenericCounterDescriptor G_THREAD_QUEUE_LENGTH = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_THREAD_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH);
    
    /**
     * Carries an HTTP key, so HTTP monitors can build an HttpPerformanceCounter for memory
     * utilisation as well as for processor utilisation.
     */
    static final GenericCounterDescriptor G_MEMORY_UTILIZATION = new GenericCounterDescriptor("memory%", PredefinedWindowsCounterDescriptor.W_MEMORY_UTILIZATION, PredefinedUnixCounterDescriptor.U_MEMORY_UTILIZATION);
    
    static final GenericCounterDescriptor G_IO_TIME_UTILIZED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED, PredefinedUnixCounterDescriptor.U_IO_TIME_UTILIZED);
    static final GenericCounterDescriptor G_DSK_SERVICE_TIME = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_SERVICE_TIME, PredefinedUnixCounterDescriptor.U_DSK_SERVICE_TIME);
    static final GenericCounterDescriptor G_DSK_QUEUE_LENGTH = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_DSK_QUEUE_LENGTH);
    static final GenericCounterDescriptor G_DSK_READS_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_READS_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_READS_PERSEC);
    static final GenericCounterDescriptor G_DSK_WRITES_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_WRITES_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_WRITES_PERSEC);
    
    static final GenericCounterDescriptor G_NET_PACK_RX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_PACK_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_PACK_TX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_PACK_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_TX_PERSEC);
    static final GenericCounterDescriptor G_NET_BYTES_RX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_BYTES_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_BYTES_TX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_BYTES_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_TX_PERSEC);
    static final GenericCounterDescriptor G_NET_RX_ERRORS = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_RX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_RX_ERRORS);
    static final GenericCounterDescriptor G_NET_TX_ERRORS = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_TX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_TX_ERRORS);
    
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_ESTAB = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_ESTAB, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB);
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_FAILED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_FAILED, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_FAILED);
    static final GenericCounterDescriptor G_TCP_SEGMENTS_RETRANSMITTED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_SEGMENTS_RETRANSMITTED, PredefinedUnixCounterDescriptor.U_TCP_SEGMENTS_RETRANSMITTED);
    // CHECKSTYLE:ON
    private static final long serialVersionUID = 914108904145615541L;
}
