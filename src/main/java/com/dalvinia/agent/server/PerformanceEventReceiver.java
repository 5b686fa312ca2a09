package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Threads waiting for test data should wait (synchronized) on an instance of this class.
 * Responsible for providing atomicity not built into the monitor for updating/notifying reporters of counter ids, categories, etc.
 */
class PerformanceEventReceiver implements DataCollectionListener {

   /**
    * Creates a receiver without actually activating it for a particular definition id.
    * The receiver will remain inactive until {@link #activateForDefinitionId(int)} is called.
    * @param monitor the data collection context.
    * @param metric_set_id the monitor controller id to use when routing results to Coordinator.
    * @param name the name of the test.
    */
   PerformanceEventReceiver(final ISystemPerformanceMonitor monitor, final int metric_set_id, final String name) {
      // Presized for the predefined counters; loadActiveCounters fills the list and returns the
      // definition id the receiver starts with.
      final List<CounterDescriptor> counters = new ArrayList<>(PredefinedCounterDescriptor.COUNTERS.size());
      _definition_id = monitor.loadActiveCounters(counters);
      // Position of the current-time counter among the active counters, or -1 when it is not
      // active, in which case samples never get an elapsed time.
      _elapsed_time_index = counters.indexOf(PredefinedCounterDescriptor.CURRENT_TIME);
      _controller_metric_set_id = metric_set_id;
      _name = name;
      _cache_file = new AtomicReference<>();
      _scheduling_clock = monitor.getSchedulingClock();
   }

   /**
    * Creates a receiver without actually activating it for a particular definition id.
    * The receiver will remain inactive until {@link #activateForDefinitionId(int)} is called.
    * Test start timestamp is copied from the prototype.
    * @param monitor the data collection context.
    * @param per a prototype receiver from which to copy values such as test start timestamp.
    */
   PerformanceEventReceiver(final ISystemPerformanceMonitor monitor, final PerformanceEventReceiver per) {
      this(monitor, per._controller_metric_set_id, per._name);
      // The prototype writes its start timestamp under its own lock, so it is read under that lock
      // too.
      synchronized(per) {
         _test_start_timestamp_cu = per._test_start_timestamp_cu;
      }
   }

   public void startTestIn(final ISystemPerformanceMonitor monitor, final Duration latency) {
      // Only one start can succeed; a second call throws before the monitor is touched.
      if (!_active.compareAndSet(false, true)) {
         throw new IllegalStateException("Test already in progress");
      }
      final long timestamp;
      // Reset and scheduled timestamp are taken together under the counter lock so the start time
      // belongs to the reset definition.
      synchronized(monitor.getCounterLock()) {
         _definition_id = monitor.resetCountersToStartIn(_definition_id, latency);
         timestamp = monitor.getScheduledSampleCollectionTimestamp();
      }
      synchronized(this) {
         _test_start_timestamp_cu = timestamp;
      }
      // Registered last, so no collection reaches this receiver before its start timestamp is set.
      monitor.addDataCollectionListener(this);
   }

   @Override
   public void performanceDataCollected(final ISystemPerformanceMonitor monitor) {
      // A dispatch arriving after the test stopped deregisters this listener and is dropped.
      if (guardLateDispatch(monitor)) {
         return;
      }

      // Wrap sample with definition ID for synchronization with Coordinator, if we're listening for
      // data and it hasn't been orphaned by the collection process.
      try {
         final ISample sample;
         final long expected_wakeup;
         // Sample and its scheduled wakeup are read together so the elapsed time matches the
         // sample's definition.
         synchronized(monitor.getCounterLock()) {
            sample = monitor.createSample(_definition_id);
            expected_wakeup = monitor.getScheduledSampleCollectionTimestamp();
         }
         // A null sample records nothing and wakes no waiter.
         if (sample == null) {
            return;
         }
         final Object event;
         synchronized(this) {
            if (_elapsed_time_index >= 0) {
               // Elapsed time is scheduled wakeup minus test start in clock units, converted to
               // milliseconds; e.g. 5,000,000,000 nanosecond units give 5000.
               sample.setMetric(_elapsed_time_index, _scheduling_clock.units.toMillis(expected_wakeup - _test_start_timestamp_cu));
            }
            event = new SampleIdWrapper(sample, _controller_metric_set_id);
            // Only the latest event is kept; a waiter that is slow to wake sees just the newest
            // one.
            _last_event = event;
            notifyAll();
         }

         // Written to the cache outside this lock so file I/O does not hold up waiters.
         receivedEvent(event);
      } catch (SampleDefinitionChangedException sdce) {
         // This is an orphan, not a ChangedDefinitions.  Notify client and fail.
         performanceDataCollectionFailed(monitor, sdce);
         // Stopping deactivates, deregisters and finishes the cache file, so later dispatches are
         // ignored.
         stopTestDataCollection(monitor);
      }
   }

   private boolean guardLateDispatch(final ISystemPerformanceMonitor monitor) {
      final boolean late = !_active.get();
      if (late) {
         monitor.removeDataCollectionListener(this);
      }
      return late;

   }

   @Override
   public void performanceDataCollectionFailed(final ISystemPerformanceMonitor monitor, final PerformanceMonitorException reason) {
      if (guardLateDispatch(monitor)) {
         return;
      }

      final Object event;
      synchronized(this) {
         // Failures use the current clock time, not a scheduled one, for the elapsed time.
         event = new ServerError(_scheduling_clock.units.toMillis(_scheduling_clock.getTime() - _test_start_timestamp_cu),
                                 reason, _controller_metric_set_id, _name);
         _last_event = event;
         notifyAll();
      }

      receivedEvent(event);
   }

   public void setCacheFile(AgentCacheFile acf) {
      _cache_file.set(acf);
   }

   public AgentCacheFile getCacheFile() {
      return _cache_file.get();
   }

   /**
    * Returns the next event, or null if test is stopped.  May return immediately if an event has been queued since the
    * last call to awaitNextEvent
    *
    * @return the most recent event
    * @throws InterruptedException if interrupted while waiting
    */
   synchronized Object awaitNextEvent() throws InterruptedException {
      // Events are compared by identity; the loop waits at least once and returns null whenever
      // the receiver is inactive.
      final Object old_event = _last_event;
      do {
         if (!_active.get()) {
            return null;
         }
         wait();
      } while (old_event == _last_event);
      return _last_event;
   }

   /**
    * Records the event in the cache file, if there is one.
    * @param event the event to record.
    */
   private void receivedEvent(final Object event) {
      final AgentCacheFile cache = _cache_file.get();
      if (cache == null) {
         return;
      }
      try {
         cache.recordEvent(event);
      } catch(IOException ie) {
         handleCacheFileFailure(ie);
         // After a write failure the cache is dropped so later events skip it; cleared only if no
         // other file was set meanwhile.
         _cache_file.compareAndSet(cache, null);
      }
   }

   public boolean isCollectingDataFor(final int definition_id) {
      if (_definition_id == definition_id && _active.get()) {
         return true; /* This is what we're monitoring */
      }
      return false;
   }

   /**
    * Activates this receiver for the given definition id.
    * @param id the new definition id
    */
   void activateForDefinitionId(final int id) {
      // Does not register as a listener; the caller must add it to the monitor.
      _active.set(true);
      _definition_id = id;
   }

   /**
    * Stops test data collection for this listener and deregisters it from the given system performance monitor.
    *
    * @return true if the listener was successfully cancelled.
    */
   boolean stopTestDataCollection(final ISystemPerformanceMonitor monitor) {
      // Only the call that flips active to false finishes the cache file; the listener is removed
      // either way.
      final boolean stopped = _active.compareAndSet(true, false);
      monitor.removeDataCollectionListener(this);
      if (stopped) {
         synchronized(this) {
            notifyAll();
         }
         AgentCacheFile acf = _cache_file.get();
         if (acf != null) {

            // Tell cache file to shutdown.
            try {
               acf.finish();
            } catch(IOException ie) {
               handleCacheFileFailure(ie);
            }
            _cache_file.compareAndSet(acf, null);
         }
      }
      return stopped;
   }

   private void handleCacheFileFailure(IOException e) {
      Debug.log.out(TextFactory.getText("console.ServerAgent.logging_failed"), e);
   }

   private final AtomicBoolean _active = new AtomicBoolean(false);
   private final String _name;
   /**
    * Guarded by this.
    */
   private long _test_start_timestamp_cu;
   private final Clock _scheduling_clock;
   private final int _elapsed_time_index;

   final int _controller_metric_set_id;
   /**
    * Volatile because isCollectingDataFor reads it without a lock.
    */
   private volatile int _definition_id;
   /**
    * Guarded by this; awaitNextEvent detects a new event by identity change.
    */
   private Object _last_event = null;
   private final AtomicReference<AgentCacheFile> _cache_file;
}
