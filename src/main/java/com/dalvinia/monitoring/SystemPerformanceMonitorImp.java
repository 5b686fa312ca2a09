package com.dalvinia.monitoring;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.PeriodicTask;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p><code>SystemPerformanceMonitorImp</code> implements the basic support for maintaining a set of
 * data counters, allowing data to be collected into buffers on command, and sampled from those
 * buffers to satisfy the {@link ISample} interface. Clients can add themselves as listeners to be
 * informed when data becomes available.
 * <p>Each client may maintain its own {@link ISample} instance and fill it from the collected
 * buffer using {@link #populateSample}. The sample definition id is checked on each access; when
 * the counter set has changed, a <code>SampleDefinitionChangedException</code> is thrown to
 * indicate that the counter sets are no longer in synch.
 * <p>Subclasses must implement {@link #submitPerformanceDataEvent} to deliver
 * {@link CounterUpdateEvent} and {@link CounterUpdateFailedEvent} notifications to the listeners.
 * <p><code>SystemPerformanceMonitorImp</code> can run its own data collection thread, or a
 * subclass can manage the data collection loop by scheduling calls to the
 * <code>collectDataIntoBuffer</code> method.
 */
public abstract class SystemPerformanceMonitorImp implements ISystemPerformanceMonitor
{
   public static boolean DEBUG_IGNORE_COUNTER = DebugProperties.getDebugState ("SystemPerformanceMonitor.ignoreCounter");
   public static boolean DEBUG_DATA_COLLECTION = DebugProperties.getDebugState ("SystemPerformanceMonitor.collectData");
   public static boolean DEBUG_ADD_COUNTER = DebugProperties.getDebugState ("SystemPerformanceMonitor.addCounter");

   private static final int MINIMUM_COUNTERS = 1;
   private ByteBuffer _data_buffer = null;

   /**
    * The id starts at a random value in [0, Integer.MAX_VALUE] and is incremented on each change.
    * Comparison uses int subtraction, so wrapping past MAX_VALUE still gives a non-zero delta for
    * different ids.
    */
   private int _sample_definition_id = Math.round ((float)(Math.random() * Integer.MAX_VALUE));

   protected final List<DataCounter> _counters = new ArrayList<DataCounter>(10);
   
   private DataCollectionListener[] _listeners = new DataCollectionListener[0];
   
   /**
    * The runner that schedules data collection and supplies the counter lock.
    */
   protected final DataCollectionRunner<? extends PeriodicTask> _data_collector;

   protected void prepareCounter (final DataCounter ctr)
   throws PerformanceMonitorException {}

   /** Update task for the monitor managed threading model. */
   private class SingleMonitorUpdateTask extends PeriodicTask
   {
      SingleMonitorUpdateTask()
      { super(Clock.getDefaultClock()); }
      
      protected void runTask() throws Exception
      {
         // The default performUpdate always throws UnsupportedOperationException, so without an
         // override the task terminates itself on its first run. The exception is rethrown to the
         // runner.
         try { SystemPerformanceMonitorImp.this.performUpdate(); }
         catch (UnsupportedOperationException uoe) { this.terminate(); throw uoe; }
      } // end runTask
      
      public void run() {
         runOperationLoop();
      } // end 'type-m' threading run method
   } // end class SingleMonitorUpdateTask

   /**
    * Construct a monitor that runs its own data collection thread.
    */
   protected SystemPerformanceMonitorImp (final String name, final AtomicInteger namecounter, final ThreadGroup threads) {
      _data_collector = new DataCollectionRunner<SingleMonitorUpdateTask>
         (name, namecounter, threads, new SingleMonitorUpdateTask(), Collections.singleton(this));
   } // end model 'type-m' constructor

   /**
    * Set up a <code>SystemPerformanceMonitorImp</code> for operation managed by an external object
    * for data collection.
    */
   protected SystemPerformanceMonitorImp (final DataCollectionRunner <? extends PeriodicTask> collector) {
      // Rejected at once, since every scheduling call and the counter lock depend on the runner.
      if (null == collector) throw new NullPointerException();
      _data_collector = collector;
   } // end 'type-c' constructor
   
   /**
    * Default version of the {@link ISystemPerformanceMonitor#prepareForUse} method for all monitors.
    * <p>This implementation simply requests the
    * {@link PredefinedCounterDescriptor#CURRENT_TIME Current Time} counter as a way to guarantee
    * that a basic counter is available and allow the retrieval to throw any required exceptions.
    * This counter must always be provided by a monitor in order for samples to be timestamped.
    */
   public void prepareForUse()
   throws PerformanceMonitorException
   { getCounter (PredefinedCounterDescriptor.CURRENT_TIME); }
   
   /**
    * @inheritDoc
    * This implementation simply verifies that the new listener is not 'null', and then adds it
    * to the list of current DataCollectionListeners inside a synchronized block to prevent
    * concurrent modification conflicts.
    */
   public void addDataCollectionListener (final DataCollectionListener listener) {
      if (null == listener) throw new NullPointerException();
      synchronized (getCounterLock()) {
         _listeners = ArrayUtils.addTo (_listeners, listener);
      } // end synchronized addDataCollectionListener
   } // end addDataCollectionListener

   /**
    * @inheritDoc
    * This implementation first checks whether background data collection is required. If it
    * isn't, an exception is thrown, since no data would be collected and no notifications would
    * occur.
    * @throws IllegalStateException If requiresBackgroundOperation() returns false,
    * indicating that no background processing is necessary to satisfy the data update requirements
    * of any clients.
    */
   public void addListenerIfRunning (final DataCollectionListener listener)
   throws IllegalStateException {
      synchronized (getCounterLock()) {
         if (!requiresBackgroundOperation())
            throw new IllegalStateException ("Performance Monitor has no counters to collect data from");
            // This is called while the lock is already held; Java monitors are reentrant, so the
            // nested synchronized in addDataCollectionListener does not block.
            addDataCollectionListener (listener);
      } // end synchronized adding - listener to a running monitor
   } // end addListenerIfRunning
   
   public void removeDataCollectionListener (final DataCollectionListener listener) {
      synchronized (getCounterLock()) {
         _listeners = ArrayUtils.removeFrom (_listeners, listener);
      } // end synchronized removeDataCollectionListener
   } // end removeDataCollectionListener
   
   /**
    * @inheritDoc
    * This implementation resets the current time counter and reschedules data collection to start
    * after the given duration, then invalidates the current sample definition. The return value is
    * the new definition id, offset by the difference between the current id and the expected id.
    */
   public int resetCountersToStartIn (final int expected_id, final Duration dur) {
      synchronized (getCounterLock()) {
         // This requires the current time counter to be active and to be a CurrentTimeCounter.
         final CurrentTimeCounter timer = (CurrentTimeCounter)
            findCounter (PredefinedCounterDescriptor.CURRENT_TIME);
      
         timer.resetCounterStartingIn (dur);
         
         _data_collector.getTask().rescheduleIn (dur, false);
         // delta counts how far the caller's id lags the current one. Example: current id 100,
         // expected 98, so delta is 2. The update below raises the id to 101 and the method
         // returns 99. A caller that was in sync (delta 0) receives the new id; a caller that was
         // behind stays behind by the same amount.
         final int delta = _sample_definition_id - expected_id;
         
         // The buffer is discarded and the id advanced before dependencies are reset, so any
         // sample taken under the old timing is rejected.
         handleCounterRepresentationUpdate();
         handleMinorDefinitionIdChange(); 
      
         return ( _sample_definition_id - delta );
      } // end synchronized counter reset
   } // end resetCountersToStartIn

   /** {@inheritDoc} This implementation of the method throws an
    * <code>UnsupportedOperationException</code>.
    */
   public void performUpdate() {
      throw new UnsupportedOperationException();
   } // end performUpdate forced resynchronization
   
   /** {@inheritDoc} This method simply redirects the request to the scheduling task to fetch the
    * current process interval.
    */
   public Duration getSampleCollectionInterval() {
      return _data_collector.getTask().getInterval();
   } // end getSampleCollectionInterval
   
   /** {@inheritDoc} It is not checked at this point that the monitor is running; the request is
    * passed to the scheduling task.
    */
   public void requestCounterUpdateIn (final Duration latency) {
      _data_collector.getTask().rescheduleIn (latency, true);
   } // end requestCounterUpdateIn
   
   public void setSampleCollectionInterval (final Duration interval) {
      _data_collector.getTask().setInterval (interval);
   } // end setUpdateInterval

   public long getScheduledSampleCollectionTimestamp() {
      return _data_collector.getTask().getScheduledWakeupClockTime();
   } // end getScheduledSampleCollectionTimestamp
   
   public Clock getSchedulingClock() {
      return _data_collector.getTask()._clock;
   } // end getSchedulingClock    

   /**
    * Provides access to the lock used by the {@link DataCollectionRunner} to synchronize thread
    * state.
    */
   public final Object getCounterLock() { return _data_collector.getStartStopLock(); }
   
   /** 
    * {@inheritDoc}This implementation of the method uses the default thread priority meethod of the
    * data collection runner.
    */
   public void setBackgroundThreadPriority (final int priority) {
      _data_collector.setPriority (priority);
   } // end setBackgroundThreadPriority
   
   /**
    * Indicates whether a background update thread is required to collect data for this monitor.
    * This implementation returns true only when counters other than the required current time
    * counter are active. Subclasses may chose to override this method.
    */
   protected boolean requiresBackgroundOperation() {
      // More than one counter is needed because the current time counter alone gives no reason to
      // run a collection thread.
      if (_counters.size() > MINIMUM_COUNTERS) return true;
      return false;
   } // end requiresBackgroundOperation
   
   protected int findIndexOfCounter (final CounterDescriptor counter) {
      synchronized (getCounterLock()) {
         for (final ListIterator<DataCounter> it = _counters.listIterator(); it.hasNext();)
         if (counter.equals (it.next()._counterid)) return it.previousIndex();
         return -1;
      } // end synchronized scan for counter with id's index
   } // end findIndexOfCounter
   
   /**
    * @inheritDoc
    * This implementation simply scans the current list of counters, return the first instance
    * of a DataCounter with matching ID that it finds. A null return indicates that no matching
    * counter is currently active.
    */
   public DataCounter findCounter (final CounterDescriptor counterid) {
      synchronized (getCounterLock()) {
         for (final DataCounter ctr : _counters)
         if (counterid.equals (ctr._counterid))
         return ctr;
         return null;
      } // end synchronized countr search      
   } // end findCounter

   /**
    * @inheritDoc
    * This implementation allows the monitor to check it's cache of registered counters before
    * attempting to construct a new counter. Each call <b>does</b> however have to acquire the base
    * synchronization lock in order to ensure that any counters that were requested remain active
    * until the caller is informed of their existence.
    */
   public DataCounter getCounter (CounterDescriptor counterid)
   throws PerformanceMonitorException {
      synchronized (getCounterLock()) {
         // Passing true makes a newly added counter immediately advance the id and update the
         // running state.
         return getCounter (counterid, true);
      } // end synchronized search for monitor from cache
   } // end getCounter

   /**
    * Finds or adds the counter; the flag tells whether the counter list update is handled right
    * after a new counter has been added. It is assumed that this method is only called inside a
    * synchronized block on this monitor's counter lock.
    */
   private DataCounter getCounter
   (final CounterDescriptor counterid, final boolean update_running)
   throws PerformanceMonitorException {
      DataCounter ctr = findCounter (counterid);
      if (null == ctr) {
         ctr = addCounter (counterid);
         if (update_running) handleCounterListUpdate();
      } // end lookup counter
            
      return ctr;
   } // end getCounter - retrieval from synched block
   
   /** Insert a new counter object into the list. This should only be called from inside the
    * counter lock, and should probably only be called from getCounter()
    */
   private DataCounter addCounter (final CounterDescriptor id)
   throws PerformanceMonitorException {
      // A null result means the descriptor cannot create a counter for this monitor.
      final DataCounter ctr = id.createPreferredCounterFor (this);
      if (null == ctr)
       throw new PerformanceMonitorException ("Monitor " + this + " can not support counter " + id);
      
      // If preparation throws, the counter is never added to the list.
      prepareCounter (ctr);
      
      _counters.add (ctr);
      if (DEBUG_ADD_COUNTER) Debug.log.out
       ("SystemPerformanceMonitor.addCounter - added " + id);
      return ctr; 
   } // end addCounter   

   /**
    * @inheritDoc
    * This implementation copies the descriptors of the active counters into the supplied list
    * and returns the current sample definition id.
    */
   public int loadActiveCounters (List<CounterDescriptor> descriptors)
   {
      // The caller's list is cleared outside the lock; only the copy from _counters is taken under
      // it.
      descriptors.clear();
      synchronized (getCounterLock())
      {
         for (DataCounter ctr : _counters)
         descriptors.add (ctr._counterid);
         return _sample_definition_id;
      }
   } // end loadActiveCounters
   
   /**
    * @inheritDoc
    * This implementation checks that samples will be fully synchronized with
    * the current set of Counters and creates a the new sample instance, sized to the
    * current counter list. Returns null if no data has been collected or the sample could not be
    * filled.
    */
   public ISample createSample (final int expected_id)
   throws SampleDefinitionChangedException {
      synchronized (getCounterLock()) {
         checkSampleDefinition (expected_id);
         
         ISample sample;
         // A null buffer means no collection has run since the last counter list change.
         if (null == _data_buffer) return null;
         else {
            sample = new Sample (_counters.size());
            if (!populateSample (sample, expected_id)) sample = null;
         } // end parse new counter data
         return sample;
      } // end synchronized sampling 
   } // end createSample
   
   /**
    * @inheritDoc
    * This implementation simply obtains the counter sync lock, and checks the provided ID against
    * the current value.
    */
   public void checkSampleDefinition (int id)
   throws SampleDefinitionChangedException {
      synchronized (getCounterLock()) {
         final int delta = _sample_definition_id - id;
         if (delta != 0)
         throw new SampleDefinitionChangedException
            ("Counter set definition has changed " + delta + " time(s) since last synchronization");
      } // end synchronized definition id fetch
   } // end checkSampleDefinition
   
   /**
    * @inheritDoc
    * This implementation of the method parses the raw data buffer collected during sample
    * collection and stores the values into a supplied {@link ISample}. An internal buffer
    * indexed by {@link #_data_buffer} was filled by the previous call to
    * {@link #collectDataIntoBuffer()}
    */
   public boolean populateSample (final ISample sample, final int expected_id)
   throws SampleDefinitionChangedException {
      synchronized (getCounterLock()) {
         checkSampleDefinition (expected_id);
         
         if (null == _data_buffer) return false;
         else {
            try {
               DataSampleType sampler;
               Number value;
               
               for (final ListIterator<DataCounter> it = _counters.listIterator(); it.hasNext();) {
                  // A partial buffer ends before the last counter, so running out of data means
                  // the sample cannot be completed.
                  if (!_data_buffer.hasRemaining()) return false;
                  
                  sampler = it.next().getType();
                  value = sampler.readNextValue (_data_buffer);
                  // The metric index equals the counter's position in _counters, matching the
                  // order in which values were written.
                  sample.setMetric (it.previousIndex(), value);
               } // end extraction of "typed" values from raw data
               return true;
            } catch (BufferUnderflowException bue) {
               return false;
            } finally { _data_buffer.rewind(); }
         } // end fill sample with data
      } // end synchronized sample filling 
   } // end populateSample
   
   /**
    * Sets the active counters and then replaces the sample definition id with the supplied one.
    */
   public void setActiveCounters
   (final List<? extends CounterDescriptor> counters, final int sample_id)
   throws PerformanceMonitorException
   {
      synchronized (getCounterLock()) {
         // Unsupported counters throw here rather than being counted, because the supplied id can
         // only describe a complete set.
         setActiveCounters (counters, false);
         
         // Since the supplied value represents the definition specified by the caller,
         // it should supersede any changes made while counters were being cleared/added
      
         _sample_definition_id = sample_id;
         // The counter set itself is unchanged, so only dependencies are reset; the buffer was
         // already discarded by the list update.
         handleMinorDefinitionIdChange();         
      } // end synchronized counter reset and addition
   } // end _assumed_ setActiveCounters
   
   /**
    * @inheritDoc
    * This implementation closes and clears the existing counters before adding the requested
    * ones. Counters that can not be created cause a <code>PerformanceMonitorException</code>,
    * which is either thrown or, when unsupported counters are suppressed, counted as an error.
    */
   public int setActiveCounters
   (final List<? extends CounterDescriptor> counters, final boolean suppress_unsupported)
   throws PerformanceMonitorException {
      // This is checked before the lock is taken and before closeAll, so a rejected list leaves
      // the existing counters untouched.
      if (!counters.contains (PredefinedCounterDescriptor.CURRENT_TIME))
      throw new IllegalArgumentException ("Current time counter required to timestamp samples");
      
      synchronized (getCounterLock()) {
         int errors = 0;
         
         try {
            // Existing counters are closed before any new one is added. If an exception
            // propagates, the monitor is left with only the counters added so far.
            closeAll();
            
            int def_id = _sample_definition_id;
            
            for (ListIterator<? extends CounterDescriptor> li = counters.listIterator(); li.hasNext();) {
               final CounterDescriptor id = li.next();
               try {
                  // If the definition ID doesn't change after adding a new counter, it is
                  // treated as a duplicate.
                  
                  getCounter (id, false);
                  if (_sample_definition_id == def_id) {
                     final int id_idx = li.previousIndex();
                     throw new IllegalArgumentException ("CounterDescriptor " + id + " duplicated at indicies " +
                        counters.subList (0, id_idx).indexOf (id) + " and " + id_idx );
                  } // end single instance requirement
                  def_id = _sample_definition_id;
                  
               } catch (PerformanceMonitorException pme) {
                  if (!suppress_unsupported) throw pme;
                  if (DEBUG_IGNORE_COUNTER)
                  Debug.log.out ("Unable to add counter " + id + ": " + pme.getMessage());
                  errors++;
               } // end loadCountersFrom 
            }
         } finally {
            // This always runs, even when an exception propagates, so the buffer is discarded and
            // the definition id advances for any partial change.
            handleCounterListUpdate();
         } // end finally reset clock cycle
      
         // Each suppressed counter lowers the returned id by one, so it differs from the current
         // id. Example: id 50 after the update with 2 unsupported counters gives 48, and the
         // caller's next check reports 2 changes.
         return ( _sample_definition_id - errors );
      } // end synchronized counter set update   
   }  // end setActiveCounters            

   /**
    * Resets the dependencies of all counters without a change to the counter set, as after
    * {@link #resetCountersToStartIn(int, Duration)}.
    */
   private void handleMinorDefinitionIdChange() {
      try
      {
         for (final DataCounter ctr : _counters)
         ctr.resetDependencies();
      } catch (PerformanceMonitorException pme) {
         // Since the set did not change, a dependency failure here is turned into an unchecked
         // exception rather than a per-counter removal.
         throw new IllegalStateException ("Dependancy check failed without a change in counter set", pme);
      } // end scan counter dependancies
   } // end handleDefinitionIdChange

   /**
    * Resets the dependencies of each active counter and removes counters whose dependencies are
    * invalid.
    * @return the number of counters removed
    */
   protected int refreshDependantCounterConfiguration() {
      int errors = 0;
      // Removal goes through the iterator, so pruning during the scan does not raise
      // ConcurrentModificationException.
      for (Iterator<DataCounter> it = _counters.iterator(); it.hasNext();) {
      final DataCounter ctr = it.next();
      try { ctr.resetDependencies(); } catch (Exception ex) {
         it.remove();
         try { ctr.close(); } catch (Exception cex) {
            Debug.log.out ("SystemPerformanceMonitorImp - unable to close counter " + ctr, cex); }
         ++errors;
         Debug.log.out ("SystemPerformanceMonitorImp - an invalid counter dependancy was detected" , ex);
      } // end reset and prune counter dependancies
      }
      return errors;
   } // end refreshDependantCounterConfiguration

   /**
    * Notifies the monitor that it's internal list of counters has been changed. The sample
    * definition is invalidated, counters with invalid dependencies are discarded, and the
    * running state of the data collector is updated. This repeats until no further counters
    * are discarded.
    */
   protected void handleCounterListUpdate() {
      // Removing a counter can invalidate the dependencies of others, so the pass repeats until
      // nothing is removed. Each pass advances the id again. The loop ends because each repeat
      // removes at least one counter from a finite list.
      do {
         handleCounterRepresentationUpdate();
      
         final boolean refresh = ( refreshDependantCounterConfiguration() != 0 );
         _data_collector.updateRunningState();
      
         // Run the check again in case removing counters causes more elements to have issues
      
         if (refresh) continue;
         else break;      
      } while (true);
   } // end handleCounterListUpdate

   /** Retrieve the last value obtained during data collection that corresponds to the supplied
    * counter.
    * <p>Implementations of this method perform a linear search of the counter set,
    * and are not reccomended for any time critical operations.
    * <p>If there is no data buffer, indicating that an update has not yet been
    * performed following a change to the active counters, null is returned.
    */
   public Number getLastValueFromCounter (final CounterDescriptor counter) {
      Number result = null;
      synchronized (getCounterLock()) {
         if ( _data_buffer != null ) {
            int offset = 0;
            for (final DataCounter ctr : _counters) {
               final DataSampleType type = ctr.getType();
               if (counter.equals (ctr._counterid)) {
                  // A counter placed after a failing one has no bytes in a partial buffer; its
                  // offset lies at or past the limit, and null is returned.
                  if (offset < _data_buffer.limit())
                     result = type.extractValue (_data_buffer, offset);
                  break; } // end by-id extraction
               offset += type._data_size;
            } // end adding of metric sizes based on metric type
         } // end if a buffer had been provided
      } // end synchronized extraction from cache
      return result;
   } // end getLastValueFromCounter

   /** Creates an accessor for retrieving performance data from a
    * performance sample.
    * @param counter The <code>CounterDescriptor</code> for the metric whose value will be
    * retrieved through the accessor
    * @return An accessor object suitable for quickly retrieving performance data from a buffer
    * containing a snap shot of performance metrics
    * @throws PerformanceMonitorException If the metric requested by counter is not being collected
    * by the performance monitor
    * @see MetricAccessor 
    */
   public MetricAccessor getAccessor (final CounterDescriptor counter)
   throws PerformanceMonitorException {
      synchronized (getCounterLock()) {
         int offset = 0;
         for (final DataCounter ctr : _counters)
         if (counter.equals (ctr._counterid)) return new MetricAccessor
            (this, _sample_definition_id, ctr._type, offset);
         else offset += ctr._type._data_size;
      } // end synchronized accessor construction
      // This is reached only when no active counter matches.
      throw new PerformanceMonitorException ("No such counter: " + counter);
   } // end getAccessor
   
   /** Provide package visible access to the data buffer to support the MetricAccessor
    * implementation. Returns the buffer of performance data or null if a buffer has not been
    * allocated.
    */
   ByteBuffer peekDataBuffer ()
   { return _data_buffer; }

   /**
    * Invalidates the current data buffer and increments the sample definition id.
    */
   void handleCounterRepresentationUpdate() {
      // Discarding the buffer forces collectDataIntoBuffer to reallocate it at the new total size.
      // Incrementing the id makes every outstanding sample id fail checkSampleDefinition.
      _data_buffer = null;
      ++_sample_definition_id;
   } // end handleMajorDefinitionChange
   
   /**
    * Collects a data buffer of updated values for the active set of counters. The buffer of data
    * may be converted into a sample of values for the current counter set using the
    * <code>populateSample</code> method. If the buffer has not been allocated, a new buffer is
    * allocated; otherwise the existing buffer is reused.
    */
   public void collectDataIntoBuffer () {      
      // Allocate a buffer sized for the current counters if there is none, otherwise reuse it.

      if (_data_buffer == null) {
         // The size is the sum of the counters' data sizes; for example, counters of 8 and 4 bytes
         // need 12. A reused buffer keeps this size, which holds only because every counter list
         // change clears _data_buffer.
         int size = 0; // calculate the bytes needed for the buffer
         for (final DataCounter counter : _counters)
            size += counter.getType()._data_size;
         _data_buffer = allocateBuffer (size);
      } else
         _data_buffer.clear();
      
      // Copy the counter values into the buffer and notify listeners. A counter failure is
      // reported to the listeners instead.
      
      try {
         // The flip runs even when a counter fails, so the limit covers only the values actually
         // written. populateSample and getLastValueFromCounter rely on that limit to detect a
         // partial buffer.
         try {
            for (final DataCounter counter : _counters)
			try {
				counter.storeValueInBuffer(_data_buffer);
			} catch (final RuntimeException re) {
				// A runtime failure in one counter becomes a failure event for the listeners.
				// Counters after it in the list are not stored on this pass.
				throw new PerformanceMonitorException(
						"Exception in counter " + counter, re);
			} // end catch runtime exceptions
         } finally { _data_buffer.flip(); }  // end guaranteed flip
         // With no listeners no event is built, but the buffer is still filled for later sampling.
         if (_listeners.length > 0)
            submitPerformanceDataEvent (new CounterUpdateEvent (this, _listeners));
      } catch (PerformanceMonitorException pme) {
         submitCounterFailureEvent (pme);
      } // end anticipated counter error handling
   } // end collectDataIntoBuffer   
   
   /** Broadcast an exception report to listening clients indicating that an error occured while
    * collecting performance data from the underlying counters. No event is created when there
    * are no listeners.
    */
   protected void submitCounterFailureEvent (final PerformanceMonitorException pme)
   {
      if (_listeners.length <= 0)
         return;

      // Create an event object that reports an error and submit it to the listeners.

      final CounterUpdateFailedEvent evt;
      // The listener array is read under the lock, so the event receives the array that was
      // current at that moment.
      synchronized (getCounterLock())
      { evt = new CounterUpdateFailedEvent (this, _listeners, pme); }

      submitPerformanceDataEvent (evt);
   } // end submitCounterFailureEvent
   
   /**
    * Delivers CounterUpdateEvents to interested listeners. Each subclass defines how the
    * events are propagated.
    * @see CounterUpdateEvent
    */
   protected abstract void submitPerformanceDataEvent (CounterUpdateEvent e);

   /** Allocate a buffer of the specified size to be used for performance data in this
    * class. The default implementation provides a non-direct buffer; subclasses may override
    * this method to allocate a different kind of buffer.
    */
   protected ByteBuffer allocateBuffer (final int size)
   { return ByteBuffer.allocate (size); }

   /**
    * @inheritDoc
    */
   public boolean removeCounter (final CounterDescriptor counter)
   throws PerformanceMonitorException {
      // The current time counter is special and required for proper
      // operation of the system performance monitor. It cannot be removed.
      if (counter.equals (PredefinedCounterDescriptor.CURRENT_TIME))
        return false;
      
      // The current time counter was refused above with false rather than an exception, so the
      // required timestamp counter always remains.
      synchronized (getCounterLock())
      {
         final int counter_idx = findIndexOfCounter (counter);
         if (counter_idx < 0)
          return false;
         
         // The counter is closed before removal. If close throws, it stays in the list and no
         // update is made.
         _counters.get(counter_idx).close();
         _counters.remove (counter_idx);
         handleCounterListUpdate();
         return true;
      } // end synchronized counter removal
   } // end removeCounter

   /**
    * Closes and removes all counters associated with the monitor while holding the counter lock,
    * then handles the counter list update.
    */
   protected void close() throws PerformanceMonitorException {
      synchronized (getCounterLock())
      { try { closeAll(); } finally { handleCounterListUpdate(); } }
   } // end close
   
   private void closeAll() throws PerformanceMonitorException {
      // The list is cleared only after every counter has closed without an exception.
      for (final DataCounter counter : _counters) counter.close();
      _counters.clear();
   } // end closeAll
} // end class SystemPerformanceMonitorImp
