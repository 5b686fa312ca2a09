/*
 * Public handle on a pooled WindowsMonitorImp. It forwards host queries to that implementation and
 * lists PDH objects and their items through native calls keyed by the PDH host name, which is null
 * for the local machine.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.CounterSetDetail;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;

import java.net.InetAddress;
import java.util.List;

/**
 * A monitor for performing systems performance monitoring on the Microsoft
 * Windows family of operating systems. This monitor is used for both accessing
 * the local and remote hosts resources.
 */
public final class WindowsMonitor extends PooledMonitor<WindowsMonitorImp, WindowsMonitorPool> {

  WindowsMonitor(WindowsMonitorImp wrapped, WindowsMonitorPool pool) {
    super(wrapped, pool);
  }

  @Override
  public WindowsMonitor replicate() throws PerformanceMonitorException {
    // Copies the whole pool, then fetches the monitor for the same host from the copy, which
    // returns the replicated monitor already added for that host.
    return getPool().replicate().getRemoteMonitor(getHost());
  }

  WindowsMonitorImp getImplementation() {
    return _monitor;
  }

  public native static void checkConnect(String host_name) throws PdhException;

  // remote PDH interfaces
  public List<String> getAvailableObjects(CounterSetDetail detail, boolean forcerefresh) throws PdhException {
    // The detail level is passed to native code as its PDH numeric value.
    return getAvailableObjects(getPdhHostName(), detail._pdh_detail_value, forcerefresh);
  }

  private native static List<String> getAvailableObjects(String host_name, int detail_value, boolean forcerefresh)
          throws PdhException;

  public List<String> getAvailableObjectItems(String object, List<String> counters, CounterSetDetail detail)
          throws PdhException {
    // Items are listed for the given object on this monitor's host, with the same null-for-local
    // host name as above.
    return getAvailableObjectItems(getPdhHostName(), object, counters, detail._pdh_detail_value);
  }

  private native static List<String> getAvailableObjectItems(String host_name, String object, List<String> counters, int detail_value);

  public InetAddress getHost() {
    return _monitor.getHost();
  }

  String getPdhHostName() {
    return _monitor.getPdhHostName();
  }
}
