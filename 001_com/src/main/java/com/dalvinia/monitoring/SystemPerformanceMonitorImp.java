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
 * Data collection and multi-threading code shared by all system performance monitors.
 * Counters are kept in a list, their values are collected into a single data buffer and
 * registered listeners are notified after each collection.
*/
public abstract class SystemPerformanceMonitorImp implements ISystemPerformanceMonitor
{
   /**
    * The current time counter is always present; more than this many counters are needed for background collection.
   */
   private static final int MINIMUM_COUNTERS = 1;
   public static boolean DEBUG_IGNORE_COUNTER;
   public static boolean DEBUG_DATA_COLLECTION;
   public static boolean DEBUG_ADD_COUNTER;
   static
   {
     // Read once when the class loads.
     DEBUG_IGNORE_COUNTER = DebugProperties.getDebugState("SystemPerformanceMonitor.ignoreCounter");
     DEBUG_DATA_COLLECTION = DebugProperties.getDebugState("SystemPerformanceMonitor.collectData");
     DEBUG_ADD_COUNTER = DebugProperties.getDebugState("SystemPerformanceMonitor.addCounter");
   }
   /**
    * Buffer holding the most recently collected values of all counters, in counter order.
    * Reset to null whenever the counter representation changes.
   */
   private ByteBuffer _data_buffer = null;
   /**
    * Starts at a random value between 0 and Integer.MAX_VALUE.
    */
   private int _sample_definition_id = Math.round((float)(Math.random()*(double)Integer.MAX_VALUE));
   protected final List<DataCounter> _counters = new ArrayList<DataCounter>(10);
   private DataCollectionListener[] _listeners = new DataCollectionListener[0];
   protected final DataCollectionRunner< ? extends PeriodicTask> _data_collector;
   /**
    * Creates a monitor that uses the supplied data collection runner.
   */
   protected SystemPerformanceMonitorImp(final DataCollectionRunner< ? extends PeriodicTask> datacoll)
   {
      // Checked here because every lock and scheduling call goes through the runner.
      if (datacoll == null) throw new NullPointerException();
      _data_collector = datacoll;
   }
   /**
    * Creates a monitor with its own data collection runner that updates only this monitor.
   */
   protected SystemPerformanceMonitorImp(final String name, final AtomicInteger namecounter, final ThreadGroup threads)
   {
      // The runner is built around this monitor alone and a task that calls performUpdate.
      _data_collector = new DataCollectionRunner<PeriodicTask>(name,namecounter,threads,
                                             new SingleMonitorUpdateTask(),
                                             Collections.singleton((ISystemPerformanceMonitor) this));
   }
   /**
    * Setup for a single monitor.
   */
   private class SingleMonitorUpdateTask extends PeriodicTask
   {
      SingleMonitorUpdateTask() { super(Clock.getDefaultClock()); }
      /**
       * Wraps the actual update to trap the unsupported operation exception and terminate the background thread.
      */
      protected void runTask() throws Exception
      {
      	try
      	{
      		performUpdate();
         }
         catch (UnsupportedOperationException uoe)
         {
    			// Subclasses that do not override performUpdate stop this thread on the first run.
    			terminate();
    			throw uoe;
         }
      }

      public void run() { runOperationLoop(); }
   }


   /**
    * {@inheritDoc}
    * <p>
    * This implementation makes sure the current time counter is present.
    */
   public void prepareForUse() throws PerformanceMonitorException
   {
      // Adds the counter if missing, which advances the definition id.
      getCounter(PredefinedCounterDescriptor.CURRENT_TIME);
   }

  /**
   * {@inheritDoc}
  */
   public void addDataCollectionListener(final DataCollectionListener l)
   {
   	if (l == null) throw new NullPointerException();
   	
   	synchronized (getCounterLock())
   	{
         _listeners = (DataCollectionListener[]) ArrayUtils.addTo(_listeners,l);
      }
   }

  /**
   * {@inheritDoc}
   * <p>
   * If a monitor can not be running the method will throw an illegal state exception.
  */
   public void addListenerIfRunning(DataCollectionListener l) throws IllegalStateException
   {
   	synchronized (getCounterLock())
   	{
         // The check and the add share one lock, so counters cannot drop to the minimum in
         // between. The nested lock in addDataCollectionListener is reentrant.
         if (!requiresBackgroundOperation())
            throw new IllegalStateException("Performance Monitor has no counters to collect data from");
   		addDataCollectionListener(l);
   	}
   }

  /**
   * {@inheritDoc}
  */
   public void removeDataCollectionListener(final DataCollectionListener l)
   {
   	synchronized (getCounterLock())
   	{
         _listeners = (DataCollectionListener[]) ArrayUtils.removeFrom(_listeners,l);
      }
   }

   /**
    * {@inheritDoc}
    * <p>
    * This implementation resets the current time counter itself;
    * so it does not have to be supported by sub-classes.
   */
   public int resetCountersToStartIn(final int expected_id, Duration dur)
   {
   	// The current time counter must be present, since its lookup result is cast and used directly.
   	synchronized (getCounterLock())
   	{
   	   ((CurrentTimeCounter)findCounter(PredefinedCounterDescriptor.CURRENT_TIME)).resetCounterStartingIn(dur);
   		_data_collector.getTask().rescheduleIn(dur,false);
   		// delta is how far the caller was behind before the update. The returned id keeps that
   		// lag: with id 7 and expected 5, delta is 2, the id becomes 8 and 6 is returned, so a
   		// stale caller still fails checkSampleDefinition while an up-to-date caller gets the new
   		// id.
   		final int delta = _sample_definition_id - expected_id;
         handleCounterRepresentationUpdate();
         handleMinorDefinitionIdChange();
         return _sample_definition_id - delta;
   	}
   }

    /**
    * {@inheritDoc}
    * <p>
    * Throws an unsupported operation exception by default, which terminates the single monitor background task.
   */
   public void performUpdate() { throw new UnsupportedOperationException(); }
   public Duration getSampleCollectionInterval() { return _data_collector.getTask().getInterval(); }
   	
   public void requestCounterUpdateIn(Duration latency) { _data_collector.getTask().rescheduleIn(latency,true); }
   public void setSampleCollectionInterval(final Duration interval) { _data_collector.getTask().setInterval(interval); }
   /**
    * {@inheritDoc}
    * This maps to the scheduled wakeup time of the data collection task.
   */
   public long getScheduledSampleCollectionTimestamp() { return _data_collector.getTask().getScheduledWakeupClockTime(); }
   public Clock getSchedulingClock() { return _data_collector.getTask()._clock; }
    /**
    * Finds the position of a counter in the counter list.
    * @return the index of the counter, -1 if it was not found
   */
   protected int findIndexOfCounter(final CounterDescriptor counter)
   {
   	synchronized (getCounterLock())
   	{
            for (final ListIterator<DataCounter> it = _counters.listIterator(); it.hasNext();)
            {
               // After next(), previousIndex() is the index of the element just matched.
               if (counter.equals(it.next()._counterid)) return it.previousIndex();
            }
            return -1;
      }
   }
      /**
       * {@inheritDoc}
      */
      public DataCounter findCounter(final CounterDescriptor counterid)
      {
            synchronized (getCounterLock())
            {
                  for (final Iterator<DataCounter> it = _counters.iterator(); it.hasNext();)
                  {
                     final DataCounter ctr = it.next();
                     if (counterid.equals(ctr._counterid)) return ctr;
                  }
                  return null;
             }
      }
      public DataCounter getCounter(final CounterDescriptor counterid) throws PerformanceMonitorException
      {
            synchronized (getCounterLock())
            {
                  return getCounter(counterid,true);
             }
      }
      /**
       * Finds and/or creates a counter.
      */
      private DataCounter getCounter(final CounterDescriptor counterid, final boolean update_running) throws PerformanceMonitorException
      {
            DataCounter ctr = findCounter(counterid);
            if (ctr == null)
            {
               ctr = addCounter(counterid);
               // When the list update is skipped, the caller must run it later.
               if (update_running) handleCounterListUpdate();
            }
            return ctr;
      }
      private DataCounter addCounter(final CounterDescriptor id) throws PerformanceMonitorException
      {
               final DataCounter ctr = id.createPreferredCounterFor(this);
               // A descriptor that cannot serve this monitor leaves the counter list unchanged.
               if (ctr == null) throw new PerformanceMonitorException("Monitor " + this + " can not support counter " + id);
               prepareCounter(ctr);
               _counters.add(ctr);
               if (DEBUG_ADD_COUNTER) Debug.log.out("SystemPerformanceMonitor.addCounter - added " + id);
               return ctr;
      }
      /**
       * Helper creation method to allow a monitor subclass the ability to modify a counter or throw an exception.
       * Intended for use by sub-classes.
       * @param ctr created and probably partially initialized counter
       * @throws PerformanceMonitorException if the monitor can't support the counter configuration
      */
      protected void prepareCounter(final DataCounter ctr) throws PerformanceMonitorException {}

      /**
       * {@inheritDoc}
       * <p>
       * Note that a different counter set may exist in the future.
      */
      public int loadActiveCounters(final List<CounterDescriptor> descriptors)
      {
            // The list is cleared even before the lock is taken. The returned id matches the
            // descriptors added under the lock.
            descriptors.clear();
            synchronized (getCounterLock())
            {
                  for (final DataCounter ctr : this._counters)
                  {
                     descriptors.add(ctr._counterid);
                  }
                  return _sample_definition_id;
            }
      }
         public ISample createSample(final int expected_id) throws SampleDefinitionChangedException
         {
      		synchronized (getCounterLock())
      		{
      			checkSampleDefinition(expected_id);
      			if (_data_buffer == null) return null;
      			final ISample sample = new Sample(_counters.size());
      			return populateSample(sample, expected_id) ? sample : null;
      		}
         }

         public void checkSampleDefinition(final int id) throws SampleDefinitionChangedException
         {
            // Every change adds one to the id, so delta is the number of changes since the
            // caller's id.
            synchronized (getCounterLock()) { final int delta = this._sample_definition_id - id; if (delta != 0) throw new SampleDefinitionChangedException("Counter set definition has changed " + delta + " time(s) since last synchronization"); }
         }
         public boolean populateSample(final ISample sample, final int expected_id) throws SampleDefinitionChangedException
         {
      		synchronized (getCounterLock())
      		{
      			checkSampleDefinition(expected_id);
      			if (_data_buffer == null) return false;
      			try
      			{
      				for (final ListIterator<DataCounter> it = _counters.listIterator(); it.hasNext();)
                     {
                  		// A truncated buffer ends the read early. The sample may already hold some
                  		// metrics when false is returned.
                  		if (!_data_buffer.hasRemaining()) return false;
                  		@SuppressWarnings("null")
                           final DataSampleType sampler = it.next().getType();
                  		sample.setMetric(it.previousIndex(),sampler.readNextValue(_data_buffer));
                     }
      			}
      			catch (BufferUnderflowException bue) { return false; }
      			finally
   				{
                     // Rewinding leaves the position at 0 for the next reader, whether or not the
                     // read completed.
                     _data_buffer.rewind();
                  }
      			return true;
      		}
         }

         /**
          * Sets the active counters without suppressing unsupported ones and then assigns the given sample definition id.
          * @param counters a list of counters to add to the monitor; it must contain the current time counter
          * @param next_id sample definition id to use once the counters were added
          * @throws PerformanceMonitorException a problem occured creating/adding the requested set of counters
          * @throws IllegalArgumentException if the current time counter is missing or a counter is specified more than once
         */
         public void setActiveCounters(final List<? extends CounterDescriptor> counters, final int next_id) throws PerformanceMonitorException
         {
         	synchronized (getCounterLock())
         	{
         		setActiveCounters(counters,false);
         		_sample_definition_id = next_id;       // Set only after the counters were added successfully.
         		handleMinorDefinitionIdChange();
         	}
         }
         /**
          * Replaces all counters with the requested ones.
          * @return the new sample definition id minus the number of counters that could not be added
         */
         public int setActiveCounters(final List<? extends CounterDescriptor> counters, final boolean suppress_unsupported) throws PerformanceMonitorException
         {
            // This check happens before any lock or close, so a rejected list leaves the existing
            // counters untouched.
            if (!counters.contains(PredefinedCounterDescriptor.CURRENT_TIME)) throw new IllegalArgumentException("Current time counter required to timestamp samples");
            int errors = 0;
         	synchronized (getCounterLock())
         	{
         		try
         		{
         			// The existing counters are closed and cleared first. A failing close still
         			// reaches the list update in the finally block.
         			closeAll();
         			int def_id = _sample_definition_id;
         			for (final ListIterator<? extends CounterDescriptor> li = counters.listIterator(); li.hasNext();)
         			{
         				final CounterDescriptor id = li.next();
         				try
         				{
         				   // update_running is false, so the list update runs only once, in the
         				   // finally block, after the whole list is processed.
         				   getCounter(id,false);
         				   if (_sample_definition_id != def_id)
         				   {
                           def_id = _sample_definition_id;
         				   }
         				   else
         				   {
         				      // An unchanged definition id means the counter was already present.
         				      final int id_idx = li.previousIndex();
                           // The sublist search finds the earlier occurrence of the same
                           // descriptor.
                           throw new IllegalArgumentException("CounterDescriptor " + id + " duplicated at indicies " + counters.subList(0,id_idx).indexOf(id) + " and " + id_idx);
                     }
      				   }
      				   catch (PerformanceMonitorException pme)
      				   {
         				   if (suppress_unsupported)
         					{
         					   if (DEBUG_IGNORE_COUNTER) Debug.log.out("Unable to add counter " + id + ": " + pme.getMessage());
         						++errors;
            					continue;
      					   }
      					   throw pme;
         				}
                  } // end for each id in counters
         		}
         		finally
   				{
         			handleCounterListUpdate();
   				}
   		      // Each counter that could not be added lowers the returned id by one. With the id at
   		      // 12 and two unsupported counters, 10 is returned, so a caller using it gets a
   		      // definition mismatch of 2.
   		      return _sample_definition_id - errors;
         	}
         }


      private void handleMinorDefinitionIdChange()
      {
         try
         {
            // Only dependencies are reset here and the counter set stays the same. A failure
            // therefore becomes an unchecked exception instead of removing counters as
            // refreshDependantCounterConfiguration does.
            for (final DataCounter ctr : _counters) { ctr.resetDependencies(); }
         }
         catch (PerformanceMonitorException pme) { throw new IllegalStateException("Dependancy check failed without a change in counter set",pme); }
      }

      /**
       * Resets the dependencies of all counters, removing any counter whose dependencies can not be resolved.
       * @return the number of counters removed
      */
      protected int refreshDependantCounterConfiguration()
      {
         int errors = 0;
         final Iterator<DataCounter> it = _counters.iterator();
           while (it.hasNext())
         {
            // Any exception, checked or not, removes the counter.
            final DataCounter ctr = it.next();
            try { ctr.resetDependencies(); }
            catch (Exception ex)
            {
                 // Removal goes through the iterator so the loop can continue over the remaining
                 // counters.
                 it.remove();
                 try { ctr.close(); }
                 catch (Exception cex) { Debug.log.out("SystemPerformanceMonitorImp - unable to close counter " + ctr, cex); }
                 ++errors;
                 Debug.log.out("SystemPerformanceMonitorImp - an invalid counter dependancy was detected", ex);
            }
         }
         return errors;
      }

      protected void handleCounterListUpdate() {
         boolean refresh;
         // Removing a counter with unresolved dependencies can break the dependencies of others,
         // so passes repeat until one removes nothing. Each pass discards the buffer and advances
         // the id. The list is finite, so there are at most n+1 passes.
         do
         {
            handleCounterRepresentationUpdate();
            refresh = refreshDependantCounterConfiguration() != 0;
            _data_collector.updateRunningState();
         }
         while (refresh);
      }

      /**
       * Returns the most recently collected value of a counter, or null if none is available.
      */
      public Number getLastValueFromCounter(final CounterDescriptor counter)
      {
         synchronized (getCounterLock())
         {
            if (_data_buffer == null) return null;
            int offset = 0;
            for (final DataCounter ctr : _counters)
            {
        		final DataSampleType type = ctr.getType();
        		if (counter.equals(ctr._counterid))
                   return (offset < _data_buffer.limit()) ? type.extractValue(_data_buffer,offset) : null;
        		// Offsets are the running sum of the preceding counters' data sizes. With sizes 8
        		// and 4, the third counter starts at 12.
        		offset += type._data_size;
            }
            return null;
         }
      }
      /**
       * Creates an accessor for the value of a counter within the data buffer.
      */
      public MetricAccessor getAccessor(final CounterDescriptor counter) throws PerformanceMonitorException
      {
         synchronized (getCounterLock())
         {
            int offset = 0;
            for (final DataCounter ctr : _counters)
            {
        		 if (counter.equals(ctr._counterid))
        		    return new MetricAccessor(this,_sample_definition_id,ctr._type,offset);
        		 offset += ctr._type._data_size;
            }
         }
         throw new PerformanceMonitorException("No such counter: " + counter);
      }
      ByteBuffer peekDataBuffer() { return _data_buffer; }
      /**
       * Discards the data buffer and advances the sample definition id.
      */
      void handleCounterRepresentationUpdate()
      {
      	_data_buffer = null;
      	// The id may wrap past Integer.MAX_VALUE. Ids are only compared by subtraction and
      	// equality, which still give the right difference after wrapping. Callers in this class
      	// hold the counter lock.
      	++_sample_definition_id;
      }
      /**
       * Stores the current value of every counter in the data buffer and notifies the listeners,
       * or reports the failure to them.
      */
      public void collectDataIntoBuffer()
      {
         if (_data_buffer == null)
         {
            int size = 0;
            for (final DataCounter counter : _counters) size += counter.getType()._data_size;
            // The buffer is sized lazily after a representation update discarded it. Otherwise it
            // is reused.
            _data_buffer = allocateBuffer(size);
         }
         else { _data_buffer.clear(); }
         try
         {
            try
            {
                   for (final DataCounter counter : _counters)
                   {
                      try         { counter.storeValueInBuffer(_data_buffer); }
                      catch (RuntimeException re) { throw new PerformanceMonitorException("Exception in counter " + counter,re); }
                   }
             }
             finally        { _data_buffer.flip(); }
             if (_listeners.length > 0) submitPerformanceDataEvent(new CounterUpdateEvent(this,_listeners));
         }
         catch (PerformanceMonitorException pme)
         {
            submitCounterFailureEvent(pme);
         }
      }
      /**
       * Notifies the listeners, if any, that collecting counter data failed.
      */
      protected void submitCounterFailureEvent(final PerformanceMonitorException pme)
      {
         if (_listeners.length <= 0) return;
         final CounterUpdateFailedEvent evt;
         synchronized (getCounterLock())
         {
               // The listener array is read under the same lock that replaces it.
               evt =  new CounterUpdateFailedEvent(this,_listeners,pme);
         }
         submitPerformanceDataEvent(evt);
      }
      protected abstract void submitPerformanceDataEvent(final CounterUpdateEvent evt);

      protected ByteBuffer allocateBuffer(int size) { return ByteBuffer.allocate(size); }
      /**
       * @see com.dalvinia.monitoring.ISystemPerformanceMonitor#removeCounter(com.dalvinia.monitoring.CounterDescriptor) 
       */
public boolean removeCounter(final CounterDescriptor counter) throws PerformanceMonitorException
      {
      		// The current time counter is never removed.
      		if (counter.equals(PredefinedCounterDescriptor.CURRENT_TIME)) return false;
      	synchronized (getCounterLock())
      	{
      		int counter_idx = findIndexOfCounter(counter);
      		if (counter_idx < 0) return false;
      		// If close throws, the counter stays in the list and no update happens.
      		_counters.get(counter_idx).close();
      		_counters.remove(counter_idx);
      		handleCounterListUpdate();
      		return true;
      	}
      }
      /**
       * Closes and removes all counters, then updates the counter list state.
      */
      protected void close() throws PerformanceMonitorException
      {
      	synchronized (getCounterLock())
      	{
      		try
      		{
      		   closeAll();
      		}
            finally
			   {
               // Runs even if closing a counter fails, so the id and running state still advance.
               handleCounterListUpdate();
			   }
      	}
      }
      /**
       * Closes every counter and clears the counter list.
      */
      private void closeAll() throws PerformanceMonitorException
      {
      	for (final DataCounter counter : _counters) { counter.close(); }
      	_counters.clear();
      }
      /**
       * {@inheritDoc}
       * This is the start/stop lock of the data collection runner.
      */
      public final Object getCounterLock() { return _data_collector.getStartStopLock(); }
      /**
       * {@inheritDoc}
      */
      public void setBackgroundThreadPriority(final int priority) { _data_collector.setPriority(priority); }
      /**
       * @return <tt>true</tt> if more than the minimum set of counters is active and data has to be collected in the background
      */
      protected boolean requiresBackgroundOperation() { return _counters.size() > MINIMUM_COUNTERS; }
}
