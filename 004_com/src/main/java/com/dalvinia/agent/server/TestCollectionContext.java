/*
 * Wraps one collection session: a monitor, a test id and a main PerformanceEventReceiver built at
 * construction, which startTestIn registers with the monitor and stopTest deactivates.
 * awaitNextSample blocks for the next event from the main receiver when that receiver collects for
 * the requested definition id. Otherwise it waits on a temporary receiver registered only for that
 * wait. Caching is switched on by createCacheFile and reported by isCaching.
 */
package com.dalvinia.agent.server;

import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.UUID;

/**
 * A single data collection operation/session.
 */
public class TestCollectionContext {

   public TestCollectionContext(final SystemPerformanceMonitor<?> monitor, final UUID test_id, final int metric_set_id,
                                final String name) {
      _monitor = monitor;
      _test_id = test_id;
      _receiver = new PerformanceEventReceiver(monitor, metric_set_id, name);
   }

   public void startTestIn(final Duration latency) {
      _receiver.startTestIn(_monitor, latency);
   }

   public void stopTest() {
      // Wake any thread waiting in awaitNextSample
      synchronized(_receiver) {
         _receiver.stopTestDataCollection(_monitor);
         _receiver.notifyAll();
      }
   }

   public Object awaitNextSample(final int definition_id) throws InterruptedException {
      // Holding the receiver's lock across the check and the wait means stopTest cannot deactivate
      // the receiver in between unnoticed; the wait inside awaitNextEvent releases this lock.
      synchronized(_receiver) {
         if (_receiver.isCollectingDataFor(definition_id)) {
            return _receiver.awaitNextEvent();
         }
      }
      /* Not the definition id this receiver collects for; wait on a temporary receiver instead. */
      PerformanceEventReceiver alt_receiver = new PerformanceEventReceiver(_monitor, _receiver);
      alt_receiver.activateForDefinitionId(definition_id);
      _monitor.addDataCollectionListener(alt_receiver);
      try {
         return alt_receiver.awaitNextEvent();
      } finally {
         // Deregistration runs even when the wait is interrupted, so no temporary listener stays
         // attached to the monitor.
         _monitor.removeDataCollectionListener(alt_receiver);
      }
   }

   public SystemPerformanceMonitor<?> getMonitor() {
      return _monitor;
   }

   public UUID getTestId() {
      return _test_id;
   }

   public void createCacheFile(final String testname, final MonitorConfiguration config) throws IOException {
      _receiver.setCacheFile(new AgentCacheFile(testname, _test_id, _receiver._controller_metric_set_id, config));
   }

   public boolean isCaching() {
      if (_receiver.getCacheFile() != null) {
         return true;
      }
      return false;
   }

   private final UUID _test_id;
   private final SystemPerformanceMonitor<?> _monitor;
   private final PerformanceEventReceiver _receiver;
}
