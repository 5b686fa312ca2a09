/*
 * Holds the per-host state behind a WindowsMonitor: the PDH host name, the resolved address and
 * the NLS name lookup rule, all fixed at construction and shared unchanged by copies. Counter list
 * changes and data events are forwarded to the PerformanceQuery that is the data collector's task.
 * Sample buffers are direct and in native order, so native code can write counter values into
 * them.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.CustomizableMetricDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCollectionRunner;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;
import com.dalvinia.util.threads.PeriodicTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A monitor implementation for performing systems performance monitoring on the
 * Microsoft Windows family of operating systems. This monitor is used for both
 * accessing the local and remote hosts resources.
 */
public final class WindowsMonitorImp extends SystemPerformanceMonitorImp {

  private final String _hostname;
  private final InetAddress _host;
  private final NlsLookupRule _name_lookup_rule;

  // used when creating a new monitor; replication uses the copy constructor.
  private WindowsMonitorImp(DataCollectionRunner<? extends PeriodicTask> runner, InetAddress host, String hostname)
          throws PerformanceMonitorException {
    super(runner);
    _hostname = hostname;
    _host = host;
    try {
      // The lookup rule is chosen once per monitor for its host name; an I/O failure while
      // choosing it is wrapped as a PerformanceMonitorException.
      _name_lookup_rule = NlsLookupRule.getRule(_hostname);
    } catch (IOException ex) {
      throw new PerformanceMonitorException(ex);
    }
  }

  /**
   * Used when replicating a pool: the copy binds to the new collector but reuses the host fields
   * and lookup rule instead of choosing a rule again.
   */
  WindowsMonitorImp(DataCollectionRunner<? extends PeriodicTask> runner, WindowsMonitorImp copy) {
    super(runner);
    _hostname = copy._hostname;
    _host = copy._host;
    _name_lookup_rule = copy._name_lookup_rule;
  }

  @Override
  protected void submitPerformanceDataEvent(CounterUpdateEvent event) {
    getQuery().submitPerformanceDataEvent(event);
  }

  @Override
  protected void handleCounterListUpdate() {
    super.handleCounterListUpdate();

    try {
      // Runs after the base update; a PDH failure is reported as a counter failure event rather
      // than thrown to the caller.
      getQuery().updateCounters();
    } catch (PdhException pe) {
      submitCounterFailureEvent(pe);
    }
  }

  @Override
  protected ByteBuffer allocateBuffer(int size) {
    return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
  }

  public String getPdhHostName() {
    return _hostname;
  }

  public NlsLookupRule getNlsNamingRule() {
    return _name_lookup_rule;
  }

  public InetAddress getHost() {
    return _host;
  }

  @Override
  public String toString() {
    return _host.getHostName();
  }

  long getQueryHandle() {
    // Returns the query's native handle; WindowsPerformanceCounter treats 0 as invalid.
    return getQuery()._handle;
  }

  private PerformanceQuery getQuery() {
    return (PerformanceQuery) _data_collector.getTask();
  }

  @Override
  protected void prepareCounter(DataCounter ctr) throws PerformanceMonitorException {
    super.prepareCounter(ctr);

    // customizable metric definitions get the system's explain text as their description.
    if (ctr instanceof WindowsPerformanceCounter) {
      // Only Windows counters whose metric definition is customizable get the counter's explain
      // text, fetched with help enabled, as their description.
      MetricDefinition def = ctr._counterid.getMetricDefinition();
      if (def instanceof CustomizableMetricDefinition) {
        PerformanceCounterInfo info = ((WindowsPerformanceCounter)ctr).getInfo(true);
        ((CustomizableMetricDefinition)def).setDescription(info.getExplainText());
      }
    }
  }

  public static WindowsMonitorImp createMonitor(DataCollectionRunner<? extends PeriodicTask> runner, InetAddress host)
          throws UnknownHostException, PerformanceMonitorException {
    String hostname = null;
    // A null host means the local machine: the address comes from getLocalHost while the PDH host
    // name stays null, so the local monitor passes null as its PDH host name.
    if (host != null) {
      hostname = host.getHostName();
    } else {
      host = InetAddress.getLocalHost();
    }

    return new WindowsMonitorImp(runner, host, hostname);
  }
}
