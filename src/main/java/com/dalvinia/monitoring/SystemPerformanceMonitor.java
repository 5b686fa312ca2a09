/*
 * Wraps a SystemPerformanceMonitorImp and passes each monitoring call straight to it, so callers
 * get only the ISystemPerformanceMonitor methods and not the rest of the implementation.
 * Subclasses decide how close shuts things down and how replicate builds a new monitor. The
 * wrapper keeps no state of its own: counters, listeners, sample ids, scheduling and the counter
 * lock all live in the wrapped monitor.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.util.Clock;
import com.dalvinia.util.Duration;

import java.util.List;

/**
 * A wrapping interface for {@link SystemPerformanceMonitorImp}.  This wrapper allows
 * hiding certain methods when only part of its interface should be used.
 *
 */
public abstract class SystemPerformanceMonitor <M extends SystemPerformanceMonitorImp>
implements ISystemPerformanceMonitor
{
	/**
	 * The type parameter lets subclasses call methods of their specific implementation type on
	 * this field without casts.
	 */
	protected final M _monitor;


	/**
	 * Creates a new SystemPerformanceMonitor that wraps the given monitor.
	 */
	protected SystemPerformanceMonitor( M wrapped ) {
		// Checked once here so that no forwarding method below can meet a null target.
		if (wrapped == null)
			throw new IllegalArgumentException();
		_monitor = wrapped;
	}


	/**
	 * Shuts down this wrapper and optionally the wrapped monitor.
	 */
	public abstract void close() throws PerformanceMonitorException;

	/**
	 * @return a new monitor created based on this monitor's current configuration
	 */
	public abstract SystemPerformanceMonitor<M> replicate() throws PerformanceMonitorException;


	@Override
	public void addDataCollectionListener( DataCollectionListener listener ) {
		_monitor.addDataCollectionListener(listener);
	}


	@Override
	public void addListenerIfRunning( DataCollectionListener listener )
	throws IllegalStateException {
		// An IllegalStateException from the wrapped monitor passes through unchanged.
		_monitor.addListenerIfRunning(listener);
	}


	@Override
	public void checkSampleDefinition( int expected_id )
	throws SampleDefinitionChangedException {
		// The expected id is passed on as given; the wrapped monitor throws
		// SampleDefinitionChangedException when the active counter set no longer matches it.
		_monitor.checkSampleDefinition(expected_id);
	}


	@Override
	public ISample createSample( int expected_id )
	throws SampleDefinitionChangedException {
		return _monitor.createSample(expected_id);
	}

	@Override
	public DataCounter findCounter( CounterDescriptor counter ) {
		return _monitor.findCounter(counter);
	}

	@Override
	public DataCounter getCounter( CounterDescriptor counter ) throws PerformanceMonitorException {
		return _monitor.getCounter(counter);
	}

	@Override
	public Object getCounterLock() {
		// Returns the wrapped monitor's own lock object, so code locking through this wrapper and
		// code locking through the implementation, such as ReformattedDataCounter.setSampleType,
		// share one lock.
		return _monitor.getCounterLock();
	}

	@Override
	public void setBackgroundThreadPriority( int priority ) {
		_monitor.setBackgroundThreadPriority(priority);
	}


	@Override
	public Number getLastValueFromCounter( CounterDescriptor counter ) {
		return _monitor.getLastValueFromCounter(counter);
	}

	@Override
	public Duration getSampleCollectionInterval() {
		return _monitor.getSampleCollectionInterval();
	}


	@Override
	public int loadActiveCounters( List<CounterDescriptor> descriptors ) {
		return _monitor.loadActiveCounters(descriptors);
	}


	@Override
	public boolean populateSample( ISample sample, int expected_id )
	throws SampleDefinitionChangedException {
		// The boolean result and any SampleDefinitionChangedException come straight from the
		// wrapped monitor.
		return _monitor.populateSample(sample, expected_id);
	}


	@Override
	public boolean removeCounter( CounterDescriptor counter ) throws PerformanceMonitorException {
		return _monitor.removeCounter(counter);
	}

	@Override
	public void removeDataCollectionListener( DataCollectionListener listener ) {
		_monitor.removeDataCollectionListener(listener);
	}


	@Override
	public void requestCounterUpdateIn( Duration latency ) {
		_monitor.requestCounterUpdateIn(latency);
	}

	@Override
	public int resetCountersToStartIn( int expected_id, Duration dur ) {
		return _monitor.resetCountersToStartIn(expected_id, dur);
	}
	@Override
	public int setActiveCounters( List<? extends CounterDescriptor> counters, boolean suppress_unsupported )
	throws PerformanceMonitorException {
		// The suppress_unsupported flag goes through unchanged; what it suppresses is decided by
		// the wrapped monitor.
		return _monitor.setActiveCounters(counters, suppress_unsupported);
	}


	@Override
	public void setSampleCollectionInterval( Duration interval ) {
		_monitor.setSampleCollectionInterval(interval);
	}


	@Override
	public long getScheduledSampleCollectionTimestamp() {
		return _monitor.getScheduledSampleCollectionTimestamp();
	}
	@Override
	public Clock getSchedulingClock() {
		return _monitor.getSchedulingClock();
	}


	/** Forces the performance monitor to perform an update of preloaded counters */
	@Override
	public void performUpdate() {
		// Runs the update on the wrapped monitor, so every wrapper around the same monitor sees
		// the refreshed counters.
		_monitor.performUpdate();
	}

}
