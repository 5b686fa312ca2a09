/*
 * Keeps one WindowsMonitor per host, all sharing a single PerformanceQuery collector.
 * getRemoteMonitor returns an existing monitor whose address equals the requested one, or else
 * creates, prepares and adds a new one under the collector's start/stop lock. replicate builds a
 * fresh pool with copies of every monitor and their active counters.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.MonitorPool;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class WindowsMonitorPool extends MonitorPool<WindowsMonitorImp, WindowsMonitor, InetAddress> {

  public WindowsMonitorPool(ThreadGroup group) throws PdhException {
    // QUERY_COUNTER is static, so every pool draws from the same counter.
    super("Windows Performance Data Collector ", QUERY_COUNTER, group, new PerformanceQuery(group));
  }

  public WindowsMonitorPool replicate() throws PerformanceMonitorException {
    WindowsMonitorPool replicated = new WindowsMonitorPool(_data_collector.getThreadFactory().getThreadGroup());
    synchronized (replicated._data_collector.getStartStopLock()) {
      try {
        // lock the replicated pool first, then this pool
        synchronized (_data_collector.getStartStopLock()) {
          // One list is reused for each monitor: it is filled by loadActiveCounters, passed with
          // the returned id to setActiveCounters, then cleared before the next monitor.
          List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>(30);
          for (WindowsMonitor wm : _monitors) {
            WindowsMonitorImp imp = new WindowsMonitorImp(replicated._data_collector, wm.getImplementation());
            replicated.addMonitor(new WindowsMonitor(imp, replicated));
            int id = wm.loadActiveCounters(counters);
            imp.setActiveCounters(counters, id);
            counters.clear();
          }
        }
      } catch (PerformanceMonitorException pme) {
        // On failure the partly built copy is closed before the exception propagates.
        replicated.close(); // shutdown replicate if something happens
        throw pme;
      }
    }
    return replicated;
  }

  public WindowsMonitor getLocalMonitor() throws PerformanceMonitorException {
    return getRemoteMonitor(null);
  }

  @Override
  public WindowsMonitor getRemoteMonitor(InetAddress host) throws PerformanceMonitorException {
    InetAddress match = host;
    try {
      if (match == null) {
        // The local address is used only for matching; the original host, possibly null, is passed
        // to createMonitor so the local monitor keeps a null PDH host name.
        match = InetAddress.getLocalHost();
      }

      synchronized (_data_collector.getStartStopLock()) {
        // see if there is already an open monitor on this connection.
        for (WindowsMonitor monitor : _monitors) {
          if (match.equals(monitor.getHost())) {
            return monitor;
          }
        }

        WindowsMonitorImp monitor_imp = WindowsMonitorImp.createMonitor(_data_collector, host);
        monitor_imp.prepareForUse();

        WindowsMonitor monitor = new WindowsMonitor(monitor_imp, this);
        addMonitor(monitor);
        return monitor;
      }
    } catch (UnknownHostException uhe) {
      throw new PerformanceMonitorException(uhe);
    }
  }

  static public native int getPdhVersion();

  private static final AtomicInteger QUERY_COUNTER = new AtomicInteger();

  /**
   * Version values to compare with getPdhVersion.
   */
  public static final int PDH_VERSION_WINNT4 = 1024;
  public static final int PDH_VERSION_WIN2000 = 1280;
  public static final int PDH_VERSION_WINXP = 1283;
}
