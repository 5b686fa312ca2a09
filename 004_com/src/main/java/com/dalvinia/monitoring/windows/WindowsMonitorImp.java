package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.CustomizableMetricDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCollectionRunner;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;
import com.dalvinia.util.threads.PeriodicTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents a Windows PDH based performance
 * monitor
 */
public final class WindowsMonitorImp extends SystemPerformanceMonitorImp {

  //connection information
  private final String _hostname;
  /**
   * Never null when built by createMonitor, which substitutes the local host. _hostname stays null
   * in that case so PDH targets the local machine.
   */
  private final InetAddress _host;
  
  private final NlsLookupRule _name_lookup_rule;

  /**
   * The name look up rule is derived from the host name
   * @param hostname PDH host name. Null means local machine
   * @throws PerformanceMonitorException
   */
  private WindowsMonitorImp(DataCollectionRunner<? extends PeriodicTask> runner, InetAddress host, String hostname) throws PerformanceMonitorException {
    super(runner);
    _hostname = hostname;
    _host = host;
    // The rule comes from the PDH host name, so a null name gives the local machine's rule.
    try {
      _name_lookup_rule = NlsLookupRule.getRule(_hostname);
    } catch (java.io.IOException ex) {
      throw new PerformanceMonitorException("Unable to read the counter names of " + _hostname, ex);
    }
  }
  
  /**
   * Shares host, PDH name and lookup rule with the original, but runs under the given runner.
   */
  WindowsMonitorImp(DataCollectionRunner<? extends PeriodicTask> runner, WindowsMonitorImp copy) {
    super(runner);
    _hostname = copy._hostname;
    _host = copy._host;
    _name_lookup_rule = copy._name_lookup_rule;
  }

  protected void submitPerformanceDataEvent(CounterUpdateEvent event) {
    getQuery().submitPerformanceDataEvent(event);
  }

  /**
   * Does the whole handle counter list update thing
   */
  protected void handleCounterListUpdate() {
    // The base class's list handling runs before the query re-syncs its native counters. A PDH
    // failure is reported as a counter failure event and is not thrown.
    super.handleCounterListUpdate();
    try {
      getQuery().updateCounters();
    } catch(PdhException pe) {
      submitCounterFailureEvent(pe);
    }
  }
  /**
   * Allocates direct byte buffers that are
   * in the native byte order
   * @param size
   * @return
   */
  protected ByteBuffer allocateBuffer(int size) {
    // Native order so the native side can write counter values straight into the buffer's memory.
    return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
  }
  /**
   * @return
   */
  public String getPdhHostName() { return _hostname; }
  /**
   * @return
   */
  public NlsLookupRule getNlsNamingRule() { return _name_lookup_rule; }
  /**
   * @return
   */
  public InetAddress getHost() { return _host; }
  /**
   * Relies on _host being non-null, which createMonitor ensures. getHostName may do a reverse
   * lookup.
   */
  public String toString() { return _host.getHostName(); }
  /**
   * Unwraps the pdh query handle
   * @return
   * @packageonly
   */
  long getQueryHandle() { return getQuery()._handle; }
  /**
   * 
   * @return
   */
  private PerformanceQuery getQuery() { return (PerformanceQuery)_data_collector.getTask(); }
  /**
   * Prepares the counter for measuring. For Windows counters, the explain text
   * is copied into a customizable metric definition.
   * @param ctr
   * @throws PerformanceMonitorException
   */
  protected void prepareCounter(DataCounter ctr) throws PerformanceMonitorException {
    super.prepareCounter(ctr);
    // Only Windows counters carry PDH explain text. Other counters keep the description they
    // already have.
    if(ctr instanceof WindowsPerformanceCounter) {
      MetricDefinition def = ctr._counterid.getMetricDefinition();
      if(def instanceof CustomizableMetricDefinition) {
        //
        // This is the reason we need to do this.
        //  In Windows, lookup rules for counter names are dependant on the source machine country.
        //  Description, on the other hand is influenceable by the AddCounter factory. So we have to set it by hand.
        PerformanceCounterInfo info = ((WindowsPerformanceCounter)ctr).getInfo(true);
        ((CustomizableMetricDefinition)def).setDescription(info.getExplainText());
      }
    }
  }
  /**
   * This version actually does a DNS lookup.
   * @param host
   * @return
   * @throws UnknownHostException
   * @throws PerformanceMonitorException
   */
  public static WindowsMonitorImp createMonitor(DataCollectionRunner<? extends PeriodicTask> runner, InetAddress host) throws UnknownHostException, PerformanceMonitorException {
    // Null host means local. The hostname stays null for PDH, while _host gets the local address
    // for display.
    String hostname = null;
    if(host != null) hostname = host.getHostName();
    else host = InetAddress.getLocalHost();
    return new WindowsMonitorImp(runner, host, hostname);
  }
}
