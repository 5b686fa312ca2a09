package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.TimeResetMerger;
import com.dalvinia.datamodel.metrics.operation.EngineListMergeEvent;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.Utils;
import com.dalvinia.vm.OOMMonitor;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;

/**
 * Abstract base class for threads that collect test/live data from engines for within an {@link EngineMonitor}.
 */
abstract class DataCollector implements Runnable
{
	/**
	 * @param monitor the monitor that uses this collector to gather data for the engine it wraps.
	 * @param threadFactory creates the collection thread
	 * @param priority determines the priority of storage operations 
	 */
	public DataCollector( final EngineMonitor monitor, final ThreadFactory threadFactory, final SaveSchedulingPriority priority ) 
	{
		// The non-short-circuit | checks all three arguments. Any null one throws before a field
		// is assigned, so every collector has a monitor, a factory and a priority.
		if ( null == monitor | null == threadFactory | null == priority )
			throw new NullPointerException();
		this._monitor = monitor;
		this._factory = threadFactory;
		this._priority = priority;
	}

	/**
	 * Background thread for data collection, created when running.
	 */
	private volatile Thread _active_thread = null;
	
	/**
	 * Start an asynchronous task to collect engine data.
	 */
	synchronized protected void start()
	{
		// Only a live thread blocks a restart. If the thread has died, its reference is still set
		// but isRunning() is false, so a new thread replaces it here.
		if ( this.isRunning() )
			return;
		
		try
		{
			// The field is assigned before start() on purpose. run() loops only while the running
			// thread is the one stored here, so starting first could let the thread see a mismatch
			// and exit at once.
			this._active_thread = _factory.newThread( this );
			// The thread is named after the engine, and the debug output in processSamples prints
			// that name.
			this._active_thread.setName( this.getClass().getSimpleName() + " for " + this._monitor.getConfiguration().getEngineName() );
			this._active_thread.start();
		}
		catch ( final OutOfMemoryError er )
		{
			// An OutOfMemoryError from creating or starting the thread is reported to OOMMonitor
			// and then rethrown unchanged.
			OOMMonitor.notifyOOM( er );
			throw er;
		}
	}
	
	/**
	 * Request the stop of an active data collection task, thread could continue to run until next notification is received
	 */
	protected void stop()
	{
		final Thread thread_to_stop;
		synchronized ( this )
		{
			// Clearing the field under the lock makes the loop check in run() fail, and start()
			// can then launch a new thread. The interrupt is sent after the lock is released.
			thread_to_stop = this._active_thread;
			this._active_thread = null;
		}
		if ( null != thread_to_stop )
			thread_to_stop.interrupt();  // release any outstanding wait
	}	
	
	/**
	 * @return <code>true</code> if the current running collection thread is the active one.
	 */
	private boolean isCurrentlyActiveCollector()
	{
		// This compares identity with the current thread. A thread that has been stopped or
		// replaced finishes its current iteration and then leaves the loop.
		return this._active_thread == Thread.currentThread();
	}
	
	/**
	 * If this single collector is still active, stop storage of data.  This scenario is typically used by
	 * collectors to shut themselves off if they detect an incompatible set of parameters for the target type
	 * of {@link LiveMetricService}.
	 */
	synchronized protected void stopIfActive()
	{
		// This only has an effect when called from the collection thread itself. A call from any
		// other thread changes nothing. There is no interrupt, so the loop ends after the current
		// iteration.
		if ( this.isCurrentlyActiveCollector() )
			this._active_thread = null;
	}
	
	/**
	 * @return <code>true</code> if the collector has an active thread for data collection, also returns <code>false</code>
	 *         if a thread has stopped expectedly or unexpectedly without having been stopped by an operator.
	 */
	synchronized public boolean isRunning()
	{
		// This is false both after stop() and after the thread has finished on its own with the
		// field still set.
		return null != this._active_thread && this._active_thread.isAlive();
	}

	/**
	 * Continue processing sample lists for collection using specific implementation.
	 * @param sample_lists list of test/live samples obtained from the engine, or <code>null</code> if there are no more samples
	 * @throws IOException if an error occurs when preparing for the collection of the next test's samples
	 * @throws NotBoundException 
	 */
	protected void processSamples( final List<EngineSampleList> sample_lists ) throws IOException, NotBoundException
	{
		// A null list marks the end of samples and resets the synchronization state. An empty list
		// processes nothing and resets nothing.
		if ( null != sample_lists )
		{
			if ( _debug_process_sample_list )
				Debug.log.out( Thread.currentThread().getName() + " processing sample list cache of size " + sample_lists.size() );
			for ( final EngineSampleList sample_list : sample_lists )
				this.processSamples( sample_list );
		}
		else
			this.handleEndOfSampleList();
	}

	/**
	 * @param svc
	 * @return the active set of metric sets to pass along with save events, all current and future update based on this map will be ignored after this method returns.
	 */
	abstract protected MetricSetMap getActiveMap( final LiveMetricService svc );
	
	/**
	 * Allows a subclass to perform post-processing after sample lists, override to reset internal state or to
	 * send collection termination messages to the engine.  Default implementation performs common state reset.
	 * @throws NotBoundException 
	 * @throws IOException 
	 */
	protected void handleEndOfSampleList() throws IOException, NotBoundException
	{
		// Clearing the id makes the next sample list resynchronize, even when it carries the same
		// test id as before.
		this._last_test_collection_id = null;
		this._last_test_collection_map = null;
	}
	
	/**
	 * Deal with a list of samples gathered from the engine.  Organize storage, attach them to catalogs, queue up
	 * for database storage, transform to live interface and replay.
	 * @param samples sampling data gathered from the engine 
	 */
	private void processSamples( final EngineSampleList samples )
	{
		if ( _debug_process_samples )
			Debug.log.out( Thread.currentThread().getName() + " processing samples " + samples );
		
		// When no target map can be established, the samples are dropped and nothing is scheduled
		// for storage.
		if ( this.synchronizeTargetMetricSet( samples ) )
		{
			// Now that the context is current for the samples, notify the live data merge system
			MetricStorageService.schedule( new EngineListMergeEvent( this._priority, samples, this._last_test_collection_map ) );
		}
	}
	
	/**
	 * Establish the target metric set map for a particular test's sample stream.
	 * @param sample_list the samples to be scheduled for processing
	 * @return <code>true</code> if there is an established metric collection set backing the samples in the given data
	 *         description.  <code>false</code> is returned if there is no backing metric set (likely due to a known data
	 *         mismatch).
	 */
	private boolean synchronizeTargetMetricSet( final EngineSampleList sample_list )
	{
		final UUID test_id = sample_list.getTestId();
		
		// Samples of the test that is already synchronized need no further setup
		if ( Utils.equal(  test_id, this._last_test_collection_id ) )
			return true;
		
		// Synchronize all updates to any descriptions, metric sets and definition sets across the system controller 
		LiveMetricService svc;
		UUID collection_id;  // recorded for use if the collection map is accepted
		MetricSetMap resolved_metric_set_map;
		long start_time;
		EngineMetricSetDefinition active_definitions;
		boolean same_test;
		// The service, start time, map and definitions read under this lock are reused later,
		// after the lock has been released.
		synchronized ( MetricStorageService.getModificationLock() )
		{
			svc = LiveMetricService.getActiveInstance();
			
			final LoadtestResult active_test = svc.getTest();
			collection_id = active_test.getTestId();
			start_time = active_test.getStartTime();
			
			resolved_metric_set_map = this.getActiveMap( svc );
			active_definitions = this._monitor.getActiveEngineDefinitions();
			if ( null == active_definitions )  // can get reset to null while we acquire modification lock
				return false;
			
			// Determine if a complete match to existing definitions is present
			same_test = Utils.equal( test_id, collection_id );
			final Set<?> available_sample_ids = sample_list.getAvailableMetricSetIds();
			// An empty id set is rejected here. Without this check, containsAll below would accept
			// it trivially.
			if ( available_sample_ids.isEmpty() )
				return false;
			
			// A full match needs three things: the samples belong to the active test, the test's
			// engine list contains these definitions, and every sample set id is covered by them.
			if ( same_test && svc.getTest().getDefinition().getEngineDefinition().getEngineList().contains( active_definitions ) && active_definitions.getSetIds().containsAll( available_sample_ids ) )
			{
				// all sample data is available within active sets, use current metric set -1- for synchronous data collection
				this._last_test_collection_service = svc;
				this._last_test_collection_map = resolved_metric_set_map;
				// collection_id equals test_id here, because same_test holds.
				this._last_test_collection_id = collection_id;
				return true;
			}
		}

		// Obtain the engine's description of the current test configuration
		final TestConfigurationDescription config;
		try
		{
			// The engine is queried outside the modification lock, so a slow remote call does not
			// hold that lock.
			config = this._monitor.getEngine().getActiveTestDescription();
		}
		catch ( final Exception e )
		{
			// The samples are discarded and no id is recorded, so the next sample list retries the
			// whole synchronization.
			this._monitor.reportError( e );
			Debug.log.out( "DataCollector.processSamples(ESL) - discarding samples without descriptions due to error " + e.getMessage() );
			return false;
		}
		
		// If the description returned from the engine does not match the test id of samples received, discard
		if ( null == config || !Utils.equal( test_id, config.getTestId() ) )
			return false;
		
		final EngineMetricSetDefinition definitions = config.getEngineDefinitions();
		
		// If we need to resolve a concurrent replacement of active metric sets, we don't need to acquire the modification lock
		if ( same_test )
		{
			// The replacement is requested against the definitions captured under the lock. If it
			// is refused, the samples are dropped and the next list retries.
			final boolean replaced = this._monitor._manager.requestDefinitionReplacement( this._monitor, svc, active_definitions, definitions );
			if ( replaced )
			{
				// Using the definitions that are now active, use current metric set -1- for synchronous data collection
				this._last_test_collection_service = svc;
				this._last_test_collection_map = resolved_metric_set_map;
				this._last_test_collection_id = collection_id;
				return true;
			}			
			return false;		
		}
		
		// *** This is a new test - discard old definition mappings for the old test's metric sets and install an empty set of pass-through mappings with the test's start time
		// Synchronize all updates to any descriptions, metric sets and definition sets across the system controller 
		synchronized ( MetricStorageService.getModificationLock() )
		{
			// Quick check to ensure that another thread hasn't beaten us to completion of this work on the same set of samples
			if ( this._monitor.getActiveEngineDefinitions() != active_definitions )
				return false;
			
			// map each set in the collection incoming definitions to an output set in the mixed/corrected archive, use correlation to
			// stretch all times in the sets to line up the new data with corresponding path elapsed times and timestamps with old data
			resolved_metric_set_map = this.correlate( start_time, active_definitions, resolved_metric_set_map, definitions );
			// The correlated map is published inside the lock. The id is only set after the lock,
			// so the fast path cannot be taken before the map is in place.
			this._last_test_collection_map = resolved_metric_set_map;
		}
		
		this._last_test_collection_service = svc;
		// test_id is used instead of collection_id because these samples belong to a test other
		// than the active one. Later lists with the same id then take the fast path.
		this._last_test_collection_id = test_id;
		return true;
	}
	

	
	/** Test id of the sample stream that was last synchronized with a target metric set map */
	private UUID _last_test_collection_id = null;
	/** Record the test service that was active when the last correlation was established */
	protected volatile LiveMetricService _last_test_collection_service = null;
	
	/** Target archive that is synchronously maintained to mirror sets reported from the last engine description */
	private MetricSetMap _last_test_collection_map = null;
	
	/** The monitor that this collector wraps sample collections for. */
	final protected EngineMonitor _monitor;
	
	/** Factory to create the active collection thread */
	final private ThreadFactory _factory;
	/** Scheduling priority for scheduling any database storage of samples gathered by this collector */
	final protected SaveSchedulingPriority _priority;
	
	/** Debug output flags for sample list and sample processing */
	public static boolean _debug_process_sample_list 		= DebugProperties.getDebugState( "engines.DataCollector.processSampleList" );
	public static boolean _debug_process_samples 			= DebugProperties.getDebugState( "engines.DataCollector.processSamples" );
	
	/**
	 * Map the targetMap to a set of archives congruent to those in the {@code sourceDefinition} and {@code sourceMap}.
	 * @param start_time common start time for all sets
	 * @param sourceDefinition defines the set structure <i>from</i> which to obtain archive maps
	 * @param sourceMap the source map whose archives are used to establish key metric sets that can then be mapped to those in the new definition set
	 * @param targetDefinition defines the new metric set structure that the caller would like to correlate
	 * @return A Map populated with resolved child archives mapped to metric sets that are members of {@code targetDefinition}
	 */
	public static MetricSetMap correlate( final long start_time, 
										  final EngineMetricSetDefinition sourceDefinition, 
										  final MetricSetMap sourceMap, 
										  final EngineMetricSetDefinition targetDefinition )
	{
		// When both definitions are the same object, the source map itself is returned and shared,
		// not copied.
		if ( sourceDefinition == targetDefinition )  // sets can be mapped by reference
			return sourceMap;

		final MetricSetMap obtainedMap = new MetricSetMap();
		correlate( start_time, sourceDefinition, sourceMap, targetDefinition, obtainedMap );
		return obtainedMap;
	}
	
	
	/**
	 * Map the targetMap to a set of archives congruent to those in the sourceDefinition and sourceMap.
	 * @param start_time common start time for all sets 
	 * @param sourceDefinition the archive attachments whose dependencies use used to obtain archive maps
	 * @param targetDefinition the <i>target definition</i> whose archive attachments are to be mapped from backing
	 * @param targetMap the <i>target map</i> to which backing archives should be connected to mimic the hierarchy of the source map 
	 */
	private static void correlate( final long start_time, 
					               final MetricSetDefinition sourceDefinition, 
					               final MetricSetMap sourceMap, 
					               final MetricSetDefinition targetDefinition, 
					               final MetricSetMap targetMap )
	{
		// The classes must match exactly; a subclass does not match its parent. This also makes
		// the composite casts below valid for the target.
		if ( sourceDefinition.getClass() != targetDefinition.getClass() )
			throw new IllegalArgumentException( "Can not correlate " + sourceDefinition.getClass() + " with " + targetDefinition.getClass() );
		
		MetricSet set = sourceMap.getSet( sourceDefinition.getSetId() );
		// Only definitions that contain ELAPSED_TIME get a new set, fed by a TimeResetMerger from
		// the source set. Other definitions reuse the source set object directly.
		final int reset_index = targetDefinition.findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );
		if ( reset_index >= 0 )
		{
			final MetricSet target_set = new MetricSet( targetDefinition );

			// Use a listener associated with an source archive merger to performe the final merging for this set immediately
			final TimeResetMerger merger = new TimeResetMerger( set, target_set, start_time, reset_index );
			final MergeListener listener = new MergeListener( SaveSchedulingPriority.LIVE_MERGE, merger );
			// Activating the listener starts the merge into target_set before that set is placed
			// in the map.
			listener.activateListeners();
			
			// Replace the archive for the output set.
			set = target_set;
		}
		
		// Put the resolved or merged archive set into the target map
		targetMap.putSet( targetDefinition.getSetId(), set );
		
		// If both definitions are composite, we need to perform a detailed correlation of shared subsets
		if ( !(sourceDefinition instanceof CompositeMetricSetDefinition) )
			return;
		
		final List<? extends MetricSetDefinition> sourceList = ((CompositeMetricSetDefinition)sourceDefinition).getSubsets();
		final List<? extends MetricSetDefinition> targetList = ((CompositeMetricSetDefinition)targetDefinition).getSubsets();

		// Only correlate where both lists have the same number of elements.  
		if ( sourceList.size() != targetList.size() )
			return;
		
		final Iterator<? extends MetricSetDefinition> sourceIt = sourceList.iterator();
		final Iterator<? extends MetricSetDefinition> targetIt = targetList.iterator();
		// This recurses pairwise in list order, so subsets are matched by position, not by id.
		while ( sourceIt.hasNext() )
			correlate( start_time, sourceIt.next(), sourceMap, targetIt.next(), targetMap );
		
		// Detect a target list that holds more elements than the source list
		if ( targetIt.hasNext() )
			throw new java.util.NoSuchElementException( "Different number of elements in correlated sets " + sourceDefinition + ", " + targetDefinition );
	}
	
	/**
	 * Used to signal the start of a retry operation that might succeed in collecting data if a backlog of errors
	 * were to clear.  Helps keep collectors from blazing through a complete backlog of annoying output.
	 */
	private static final long ERROR_RETRY_LATENCY = 5000L;

	/**
	 * Handle non-fatal exceptions encountered in the collection loop
	 * @param e the encountered exception
	 * @param target_svc 
	 * @param start_time of the test associated with the live target service
	 */
	protected void handleSampleCollectionError( final Throwable e, final LiveMetricService target_svc, final long start_time )
	{
		// The error is stored in the test only when the monitor's reportError returns true.
		if ( this._monitor.reportError( e ) )
		{
			// Record the error in the test for review
			EngineError.storeErrorInTest( "sample_failure", this._monitor.getConfiguration().getEngineName(), e, target_svc, start_time, this._priority );
		}
	}
	
	/**
	 * Delay further attempts to collect data for the purpose of allowing blocks of repetitive errors to clear out.
	 */
	protected void pauseForCommunicationReset()
	{
		try
		{
			// An interrupt during the 5000 ms sleep is logged and swallowed, which clears the
			// interrupt flag. The loop check in run() then decides whether collection continues.
			Thread.sleep( ERROR_RETRY_LATENCY );  // prevent annoying back-logging of error messages due to connectivity issues
		}
		catch ( final InterruptedException r )
		{
			Debug.log.out( "DataCollector interrupted while pausing between engine communication errors:", r );
		}		
	}	
	
	/**
	 * Perform blocking calls for engine data and process the samples as they arrive.
	 * @throws InterruptedException if the collection loop was interrupted
	 */
	protected void runCollectionTask() throws InterruptedException
	{
		// Both values are initialized before the try block, so the error handler has them even if
		// getEngine() throws.
		long test_start_time = System.currentTimeMillis();
		LiveMetricService context = this._last_test_collection_service;
		try
		{
			// fetch the active engine reference and live data synchronously (avoid over-zealously synchronizing
			// on the engine manager)
			final iPlaybackEngine engine = this._monitor.getEngine();
			
			// record metadata about the test currently in progress
			test_start_time = System.currentTimeMillis();
			// The service is read again after the engine lookup, to pick up any change made in the
			// meantime.
			context = this._last_test_collection_service;
			final List<EngineSampleList> sample_lists = this.gatherSamplesFromEngine( engine );
			this.processSamples( sample_lists );
		}
		catch ( final InterruptedException r )
		{
			throw r;  // let the interruption be handled by the run() method
		}
		catch ( final RuntimeException b )
		{
			throw b;  // let the RuntimeException be debugged correctly
		}
		catch ( final Exception r )
		{
			// Checked exceptions such as IOException, NotBoundException and RemoteException are
			// recorded, then the thread pauses for 5 seconds before the next attempt.
			this.handleSampleCollectionError( r, context, test_start_time );
			this.pauseForCommunicationReset();
		}
	}

	/**
	 * Perform some sort of data collection task that can be used to obtain new samples from the engine.
	 * @param engine the active engine
	 * @return un-processed sample lists for the active test  
	 */
	abstract protected List<EngineSampleList> gatherSamplesFromEngine( final iPlaybackEngine engine ) throws InterruptedException, RemoteException;
	
	/**
	 * Continue processing data from the engine until {@link #stop()} has been called
	 * (<b>WARNING</b> : method blocks).
	 */
	@Override
	@SuppressWarnings({"OverlyBroadCatchBlock", "OverlyBroadThrowsClause", "OverlyBroadAssignmentClause", "OverlyComplexMethod"})
	public void run()
	{
		// The loop ends once stop() or stopIfActive() has cleared the field. An interrupt on its
		// own does not end it.
		while ( this.isCurrentlyActiveCollector() )
		{
			// The service is captured before the task runs, so a Throwable caught below is
			// recorded against the service that was current at the start of the iteration.
			final LiveMetricService context = this._last_test_collection_service; // reference is volatile
			try
			{
				// wait on samples from engine while handling errors
				this.runCollectionTask();
			}
			// an interruption ends collection once this thread is no longer the active collector
			catch ( final InterruptedException r )
			{
			}
			// Runtime exceptions indicate a coding bug and are logged rather than recorded as errors
			catch ( final RuntimeException b )
			{
				// The exception is logged only, and the loop goes straight on to the next
				// iteration.
				Debug.log.out( "DataCollector - encountered unexpected exception while processing samples from engine " + this._monitor.getConfiguration().getEngineName() + ':', b );
			}
			// Thread death errors should be rethrown to allow thread death to propagate to the application shut-down
			catch ( final ThreadDeath r )
			{
				throw r;
			}
			// Catch all other recoverable errors (non-Exception Throwables for OOM)
			catch ( final Throwable r )
			{
				// This covers Errors such as OutOfMemoryError. The current time stands in for the
				// test start time.
				this.handleSampleCollectionError( r, context, System.currentTimeMillis() );
			}
		}
	}	
	
}
