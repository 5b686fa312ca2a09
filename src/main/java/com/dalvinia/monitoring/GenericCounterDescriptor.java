/*
 * Combines a Windows descriptor, a Unix descriptor and an optional HTTP key into one
 * platform-independent metric. createPreferredCounterFor and getWindowsPaths choose the source by
 * the runtime type of the monitor they receive. The static constants form the fixed set of generic
 * metrics, and each one is checked at construction to pair descriptors of the same metric.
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

/**
 * This class serves as descriptor of a generic metric for the system performance
 * monitoring subsystem.
 */
class GenericCounterDescriptor extends PredefinedCounterDescriptor implements CounterDescriptor
{
  /**
   * Both descriptors must be non-null because both are dereferenced here. The preferred sample
   * type is Utils.max of the two descriptors' preferred types.
   */
  private GenericCounterDescriptor(String http_key, CounterDescriptor windows_descr,
    PredefinedCounterDescriptor unix_descr)
  {
    super(unix_descr._predefined_metric_type, Utils.max(windows_descr.getPreferredDataSampleType(),
      unix_descr.getPreferredDataSampleType()));
    // The Windows and Unix sides must describe the same metric definition. Because the constants
    // are static, a mismatch throws while the class initializes, and the class then cannot be
    // used.
    if (!windows_descr.getMetricDefinition().equals(unix_descr._predefined_metric_type)) {
      throw new IllegalArgumentException(windows_descr.getMetricDefinition() + " != " + unix_descr._predefined_metric_type);
    }
    _http_key = http_key;
    _windows_descriptor = windows_descr;
    _unix_descriptor = unix_descr;
  }
  
  /**
   * Return paths to windows PDH counters that can provide data for the metric on Windows.
   * @param monitor PerformanceMonitorImp object on which the call is made.
   * @return list of paths to PDH counters.
   */
  @Override
  public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor)
    throws PerformanceMonitorException
  {
    // Windows paths come from the Windows descriptor only when the monitor is a WindowsMonitorImp.
    // Every other monitor gets the superclass result.
    if (monitor instanceof WindowsMonitorImp && _windows_descriptor != null) {
      return _windows_descriptor.getWindowsPaths(monitor);
    }
    return super.getWindowsPaths(monitor);
  }
  
  /**
   * Key for the metric in http monitoring results, or null if not applicable to this metric.
   * @return key string
   */
  @Override
  public String getHttpKey()
  {
    return _http_key;
  }

  /**
   * Create new data counter object for the performance monitor.
   * If the metric is not supported by the given monitor then null is returned.
   * @param monitor to which new data counter has to be added.
   */
  @Override
  public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
    throws PerformanceMonitorException
  {
    // Sources are tried in this order: Windows, then HTTP if a key is set, then Linux. A monitor
    // that matches none yields null. For example, G_CONTEXT_SWITCHES_PERSEC on an HttpMonitorImp
    // has a null key, so null is returned.
    DataCounter counter = null;
    if (monitor instanceof WindowsMonitorImp && _windows_descriptor != null) {
      counter = _windows_descriptor.createPreferredCounterFor(monitor);
    } else if (monitor instanceof HttpMonitorImp && getHttpKey() != null) {
      // The counter receives this descriptor, which carries the HTTP key used for the monitor's
      // results.
      HttpPerformanceCounter http_counter = new HttpPerformanceCounter(
        (HttpMonitorImp) monitor, this);
      counter = http_counter;
    } else if (monitor instanceof  LinuxPerformanceMonitorImp && _unix_descriptor != null) {
      counter = _unix_descriptor.createPreferredCounterFor(monitor);
    }
    return counter;
  }

  /**
   * These fields are transient, so they are not written when a descriptor is serialized.
   */
  private final transient CounterDescriptor _windows_descriptor;
  private final transient PredefinedCounterDescriptor _unix_descriptor;
  private final transient String _http_key;

  /**
   * The Windows side is a RedundantCounterDescriptor built from the PDH and local processor
   * descriptors. Its metric definition must still match the Unix processor metric.
   */
  static final GenericCounterDescriptor G_PROCESSOR_UTILIZATION = new GenericCounterDescriptor(
    "CPU%",
    new RedundantCounterDescriptor(
      PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH,
      PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL),
    PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION);

  /**
   * A null HTTP key means this metric never gets an HTTP counter.
   */
  static final GenericCounterDescriptor G_CONTEXT_SWITCHES_PERSEC = new GenericCounterDescriptor(
    null,
    PredefinedWindowsCounterDescriptor.W_CONTEXT_SWITCHES_PERSEC, 
    PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC);

  static final GenericCounterDescriptor G_THREAD_QUEUE_LENGTH = new GenericCounterDescriptor(
    null,
    PredefinedWindowsCounterDescriptor.W_THREAD_QUEUE_LENGTH,
    PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH);

  /**
   * Besides CPU%, memory% is the only other metric here with an HTTP key.
   */
  static final GenericCounterDescriptor G_MEMORY_UTILIZATION = new GenericCounterDescriptor(
   "memory%",
    PredefinedWindowsCounterDescriptor.W_MEMORY_UTILIZATION,
    PredefinedUnixCounterDescriptor.U_MEMORY_UTILIZATION);

  /**
   * The disk, network and TCP metrics below all pair the Windows and Unix descriptors of the same
   * name and have no HTTP key.
   */
  static final GenericCounterDescriptor G_IO_TIME_UTILIZED = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED,
    PredefinedUnixCounterDescriptor.U_IO_TIME_UTILIZED);

  static final GenericCounterDescriptor G_DSK_SERVICE_TIME = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_DSK_SERVICE_TIME,
    PredefinedUnixCounterDescriptor.U_DSK_SERVICE_TIME);

  static final GenericCounterDescriptor G_DSK_QUEUE_LENGTH = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_DSK_QUEUE_LENGTH,
    PredefinedUnixCounterDescriptor.U_DSK_QUEUE_LENGTH);

  static final GenericCounterDescriptor G_DSK_READS_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_DSK_READS_PERSEC,
    PredefinedUnixCounterDescriptor.U_DSK_READS_PERSEC);

  static final GenericCounterDescriptor G_DSK_WRITES_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_DSK_WRITES_PERSEC,
    PredefinedUnixCounterDescriptor.U_DSK_WRITES_PERSEC);
    
  static final GenericCounterDescriptor G_NET_PACK_RX_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_PACK_RX_PERSEC,
    PredefinedUnixCounterDescriptor.U_NET_PACK_RX_PERSEC);

  static final GenericCounterDescriptor G_NET_PACK_TX_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_PACK_TX_PERSEC,
    PredefinedUnixCounterDescriptor.U_NET_PACK_TX_PERSEC);
    
  static final GenericCounterDescriptor G_NET_BYTES_RX_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_BYTES_RX_PERSEC,
    PredefinedUnixCounterDescriptor.U_NET_BYTES_RX_PERSEC);

  static final GenericCounterDescriptor G_NET_BYTES_TX_PERSEC = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_BYTES_TX_PERSEC,
    PredefinedUnixCounterDescriptor.U_NET_BYTES_TX_PERSEC);

  static final GenericCounterDescriptor G_NET_RX_ERRORS = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_RX_ERRORS,
    PredefinedUnixCounterDescriptor.U_NET_RX_ERRORS);

  static final GenericCounterDescriptor G_NET_TX_ERRORS = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_NET_TX_ERRORS,
    PredefinedUnixCounterDescriptor.U_NET_TX_ERRORS);

  static final GenericCounterDescriptor G_TCP_CONNECTIONS_ESTAB = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_ESTAB,
    PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB);

  static final GenericCounterDescriptor G_TCP_CONNECTIONS_FAILED = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_FAILED,
    PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_FAILED);

  static final GenericCounterDescriptor G_TCP_SEGMENTS_RETRANSMITTED = new GenericCounterDescriptor(
   null,
    PredefinedWindowsCounterDescriptor.W_TCP_SEGMENTS_RETRANSMITTED,
    PredefinedUnixCounterDescriptor.U_TCP_SEGMENTS_RETRANSMITTED);

  /**
   * Fixed so that serialized descriptors stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 914108904145615541L;
}
