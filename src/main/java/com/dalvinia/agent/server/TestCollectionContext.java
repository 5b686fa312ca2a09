package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.UUID;

/**
 * Collection context for tracking the collection state of metrics from a test run on a
 * {@link com.dalvinia.monitoring.SystemPerformanceMonitor}.
 */
public class TestCollectionContext
{
  /**
   * The one shared receiver serves every definition it is already collecting for; other
   * definitions get a temporary receiver.
   */
  public TestCollectionContext(SystemPerformanceMonitor<?> monitor, UUID test_id, int metric_set_id, String name)
  {
    _monitor = monitor;
    _test_id = test_id;
    _receiver = new PerformanceEventReceiver(monitor, metric_set_id, name);
  }

  public void startTestIn(Duration latency)
  {
    _receiver.startTestIn(_monitor, latency);
  }
  
  /**
   * notifyAll needs the receiver's monitor. It wakes threads waiting on the shared receiver so
   * they are not left blocked after collection ends.
   */
  public void stopTest()
  {
    synchronized (_receiver)
    {
      _receiver.stopTestDataCollection(_monitor);
      _receiver.notifyAll();
    }
  }

  public Object awaitNextSample(int definition_id)
    throws InterruptedException
  {
    synchronized (_receiver)
    {
      // Wait on the shared receiver only if it is already configured to collect data for this
      // definition. Otherwise continue with a separate receiver:
      if (_receiver.isCollectingDataFor(definition_id)) return _receiver.awaitNextEvent();
    }

    // The temporary receiver is built from the shared one, and the shared lock is no longer held
    // here.
    final PerformanceEventReceiver alt_receiver = new PerformanceEventReceiver(_monitor, _receiver);
    alt_receiver.activateForDefinitionId(definition_id);

    // add this listener to capture data just for this single metric set:
    _monitor.addDataCollectionListener(alt_receiver);
    // The listener is removed even when the wait is interrupted, so temporary receivers never stay
    // registered on the monitor.
    try
    {
      // return only the first sample, after which this listener will be removed:
      return alt_receiver.awaitNextEvent();
    }
    finally
    {
      // ensure we remove the listener once we return the first sample:
      _monitor.removeDataCollectionListener(alt_receiver);
    }
  }

  public SystemPerformanceMonitor<?> getMonitor()
  {
    return _monitor;
  }

  public UUID getTestId()
  {
    return _test_id;
  }
  
  public void createCacheFile(String testname, MonitorConfiguration config)
    throws IOException
  {
    // isCaching reports true only after this succeeds; if the cache file constructor throws, no
    // cache file is set.
    _receiver.setCacheFile(new AgentCacheFile(testname, _test_id, _receiver._controller_metric_set_id, config));
  }

  public boolean isCaching()
  {
    return _receiver.getCacheFile() != null;
  }

  private final UUID _test_id;
  private final SystemPerformanceMonitor<?> _monitor;
  private final PerformanceEventReceiver _receiver;
}
