/*
 * Defines platform-independent metric descriptors. Each pairs a Windows descriptor with a Unix
 * predefined descriptor for the same metric definition, plus an optional HTTP key. When a counter
 * is requested, the monitor implementation's class decides which one is used. The static constants
 * are the predefined cross-platform metrics. Only processor and memory utilisation carry an HTTP
 * key, so HTTP monitors get counters for those two alone.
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

class GenericCounterDescriptor
    extends PredefinedCounterDescriptor
    implements CounterDescriptor
{
    /**
     * Transient, so these delegates are skipped by default Java serialization.
     */
    private final transient CounterDescriptor _windows_descriptor;
    private final transient PredefinedCounterDescriptor _unix_descriptor;
    private final transient String _http_key;

    private GenericCounterDescriptor(String httpkey,
            CounterDescriptor winctr, PredefinedCounterDescriptor nixctr)
    {
        // The metric definition comes from the Unix descriptor. The sample type is the larger of
        // the two descriptors' preferred types, as chosen by Utils.max, so one type can hold
        // values from either platform.
        super(nixctr._predefined_metric_type, Utils.max(winctr.getPreferredDataSampleType(),
                                                        nixctr.getPreferredDataSampleType()));
        // Both descriptors must describe the same metric definition and must be non-null, since
        // both are dereferenced here. For the static constants, a failure here surfaces as an
        // ExceptionInInitializerError when the class is first initialised.
        if (!winctr.getMetricDefinition().equals(nixctr._predefined_metric_type)) throw new
        IllegalArgumentException(winctr.getMetricDefinition() + " != " + nixctr._predefined_metric_type);
        _http_key = httpkey;
        _windows_descriptor = winctr;
        _unix_descriptor = nixctr;
    }
    
    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp imp)
            throws PerformanceMonitorException
    {
        // On a Windows monitor the Windows delegate supplies the paths; any other monitor falls
        // back to the inherited implementation.
        if ((imp instanceof WindowsMonitorImp) && _windows_descriptor != null) return _windows_descriptor.getWindowsPaths(imp);
        return super.getWindowsPaths(imp);
    }
    
    public String getHttpKey()
    {
        return _http_key;
    }
    
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
        throws PerformanceMonitorException
    {
        DataCounter counter = null;
        // Branches are tried in order: Windows, then HTTP (only when an HTTP key is set), then
        // Linux. The first instanceof match wins. When nothing matches, null is returned; for
        // example, an HTTP monitor asking for G_CONTEXT_SWITCHES_PERSEC gets null, because that
        // constant has no HTTP key.
        if ((monitor instanceof WindowsMonitorImp) && _windows_descriptor != null)
        {
            counter = _windows_descriptor.createPreferredCounterFor(monitor);
        }else if ((monitor instanceof HttpMonitorImp) && getHttpKey() != null)
        {
            // The HTTP counter is built from this generic descriptor itself, so it can obtain the
            // HTTP key through getHttpKey.
            counter = new HttpPerformanceCounter((HttpMonitorImp) monitor, this);
        }else if ((monitor instanceof LinuxPerformanceMonitorImp) && _unix_descriptor != null)
        {
            counter = _unix_descriptor.createPreferredCounterFor(monitor);
        }
        return counter;
    }

    private static final long serialVersionUID = 914108904145615541L;

    /**
     * CPU utilisation is the one constant whose Windows side is a RedundantCounterDescriptor over
     * two Windows descriptors, the PDH-based one and the local one. Its HTTP key is "CPU%".
     */
    static final GenericCounterDescriptor G_PROCESSOR_UTILIZATION = new GenericCounterDescriptor("CPU%", 
            new RedundantCounterDescriptor(
                    PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH,
                    PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL),
            PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION);
    /**
     * Constants from here on pass a null HTTP key, except memory utilisation with "memory%". Each
     * pairs the Windows and Unix descriptors of the same name, and the constructor check requires
     * their metric definitions to match.
     */
    static final GenericCounterDescriptor G_CONTEXT_SWITCHES_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_CONTEXT_SWITCHES_PERSEC, PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC);
    static final GenericCounterDescriptor G_THREAD_QUEUE_LENGTH = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_THREAD_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH);
    static final GenericCounterDescriptor G_MEMORY_UTILIZATION = new GenericCounterDescriptor("memory%", 
            PredefinedWindowsCounterDescriptor.W_MEMORY_UTILIZATION, PredefinedUnixCounterDescriptor.U_MEMORY_UTILIZATION);
    static final GenericCounterDescriptor G_IO_TIME_UTILIZED = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED, PredefinedUnixCounterDescriptor.U_IO_TIME_UTILIZED);
    static final GenericCounterDescriptor G_DSK_SERVICE_TIME = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_DSK_SERVICE_TIME, PredefinedUnixCounterDescriptor.U_DSK_SERVICE_TIME);
    static final GenericCounterDescriptor G_DSK_QUEUE_LENGTH = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_DSK_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_DSK_QUEUE_LENGTH);
    static final GenericCounterDescriptor G_DSK_READS_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_DSK_READS_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_READS_PERSEC);
    static final GenericCounterDescriptor G_DSK_WRITES_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_DSK_WRITES_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_WRITES_PERSEC);
    static final GenericCounterDescriptor G_NET_PACK_RX_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_PACK_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_PACK_TX_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_PACK_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_TX_PERSEC);
    static final GenericCounterDescriptor G_NET_BYTES_RX_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_BYTES_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_BYTES_TX_PERSEC = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_BYTES_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_TX_PERSEC);
    static final GenericCounterDescriptor G_NET_RX_ERRORS = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_RX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_RX_ERRORS);
    static final GenericCounterDescriptor G_NET_TX_ERRORS = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_NET_TX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_TX_ERRORS);
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_ESTAB = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_ESTAB, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB);
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_FAILED = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_FAILED, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_FAILED);
    static final GenericCounterDescriptor G_TCP_SEGMENTS_RETRANSMITTED = new GenericCounterDescriptor(null, 
            PredefinedWindowsCounterDescriptor.W_TCP_SEGMENTS_RETRANSMITTED, PredefinedUnixCounterDescriptor.U_TCP_SEGMENTS_RETRANSMITTED);
}
