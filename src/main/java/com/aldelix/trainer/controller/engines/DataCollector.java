package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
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
 * Behavior for tasks that collect data from load test engines and merge that data
 * into a shared result store.  The role of this class via 
 * {@link #run()} and {@link #runCollectionTask()}
 * is to make the results of the engine retrieval accessible to the merging system.
 * <p>
 * Collection is done in a single thread of control, started via {@link #start()}.
 * 
 */
abstract class DataCollector implements Runnable
{
    protected final EngineMonitor _monitor;
    
    private final ThreadFactory _factory;
    protected final SaveSchedulingPriority _priority;
    
    /**
     * Constructs a DataCollector in the inactive state which will not perform 
     * data collection until it is started.
     * 
     * @param   lem
     *          not null, coordinator of ongoing engine activity
     * @param   factory
     *          not null, used to generate the internal thread instance
     * @param   priority
     *          a scheduling priority which will be used for merge operations
     */
    public DataCollector(EngineMonitor lem, ThreadFactory factory, SaveSchedulingPriority priority)
    {
        // The non-short-circuit operator evaluates all three checks, and any null is rejected
        // before a field is set.
        if (lem == null | factory == null | priority == null)
        {
            throw new NullPointerException();
        }
        
        _monitor = lem;
        _factory = factory;
        _priority = priority;
        
    }
    /**
     * Starts this data collector running if it is not currently running.  Once
     * this is called, it will have its run method called from a new thread
     * constructed from the thread factory specified in the constructor.
     * 
     * @throws OutOfMemoryError
     *         if an error occurs while starting the collector thread
     */
    protected synchronized void start()
    {
        // Calling start while the thread is alive does nothing. A finished or cleared thread is
        // replaced by a new one.
        if (!this.isRunning())
        {
            try
            {
                // The thread is assigned before it is started because run loops only while
                // _active_thread is the current thread; assigning it afterwards could let the new
                // thread see another value and exit at once.
                this._active_thread = _factory.newThread(this);
                _active_thread.setName(this.getClass().getSimpleName() + " for " + _monitor.getConfiguration().getEngineName());
                this._active_thread.start();
            }
            catch (OutOfMemoryError e)
            {
                // The OOM is reported before it is rethrown to the caller.
                OOMMonitor.notifyOOM(e);
                throw e;
            }
        }
    }
    
    /**
     * Clears the active thread and interrupts it, if there is one.
     * 
     * @see #stopIfActive() 
     */
    protected void stop()
    {
        Thread t;
        // The thread is read and cleared under the lock and interrupted outside it. Clearing ends
        // the run loop, and the interrupt wakes the thread from a sleep or a blocking sample
        // request.
        synchronized (this)
        {
            t = this._active_thread;
            this._active_thread = null;
        }
        
        if (t != null)
        {
            t.interrupt();
        }
    }
    
    /**
     * Tests whether the calling thread is this collector's active thread.
     *
     * @return <code>true</code> if the calling thread is the active collector thread
     */
    private boolean isCurrentlyActiveCollector()
    {
        // Reads the volatile field without taking the lock.
        if (this._active_thread == Thread.currentThread())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Clears the active thread if the caller is the active collector thread,
     * which ends its collection loop without interrupting it.
     * 
     * @return  
     *          <code>true</code> if the caller was the active collector thread
     */
    protected synchronized boolean stopIfActive()
    {
        // Lets the collector thread end its own loop. Called from any other thread it returns
        // false and leaves the field unchanged.
        if (isCurrentlyActiveCollector())
        {
            this._active_thread = null;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tests whether the instance is actively collecting data.
     * 
     * @return <code>true</code> if the instance is actively collecting data.
     */
    public synchronized boolean isRunning()
    {
        // A thread that is assigned but has finished or was never started counts as not running.
        if (this._active_thread != null && _active_thread.isAlive())
            return true;
        else
            return false;
    }

    
    /**
     * Processes each sample list received from the engine.  A <code>null</code>
     * list marks the end of the sample stream.
     * 
     * @param   samples
     *          a list of samples from the engine, or <code>null</code>
     * 
     * @throws  IOException
     *          problem handling the end of the sample stream
     */
    protected void processSamples(List<EngineSampleList> samples) throws IOException, NotBoundException
    {
        if (samples != null)
        {
            if (_debug_process_sample_list)
            {
                Debug.log.out(Thread.currentThread().getName() + " processing sample list cache of size " + samples.size());
            }

            for (EngineSampleList samplelist : samples)
            {
                processSamples(samplelist);
            }
            
        }
        else //the end of the stream
        {
            // A null list marks the end of the stream; the cached test id and map are dropped so
            // the next samples resolve their target again.
            this.handleEndOfSampleList();
        }
    }

    /**
     * Gets the instance of the active map to which samples should be merged for the
     * specified service.
     * @param service
     *        the live metric service
     * @return the map into which samples are merged
     */
    protected abstract MetricSetMap getActiveMap(LiveMetricService service);

    protected void handleEndOfSampleList() throws IOException, NotBoundException
    {
        this._last_test_collection_id = null;
        this._last_test_collection_map = null;
    }
    
    private void processSamples(EngineSampleList samples)
    {
        if (_debug_process_samples)
        {
            Debug.log.out(Thread.currentThread().getName() + " processing samples " + samples);
        }
        
        // Samples whose target map cannot be resolved are dropped. Otherwise the merge is
        // scheduled with the map cached by synchronizeTargetMetricSet.
        if (synchronizeTargetMetricSet(samples))
        {
            MetricStorageService.schedule(new EngineListMergeEvent(_priority, samples, this._last_test_collection_map));
        }
    }
    
    private boolean synchronizeTargetMetricSet(EngineSampleList samples)
    {
        UUID sample_test_id = samples.getTestId();
        
        // Fast path: samples from the same test as the previous batch reuse the cached map without
        // taking the lock.
        if (Utils.equal(sample_test_id, this._last_test_collection_id))
        {
            //we just need the same map
            return true;
        }
        
        //need to get the correct active map with correct context
        
        LiveMetricService active_service;
        UUID active_test_id;
        long test_start_time;
        MetricSetMap active_map;
        EngineMetricSetDefinition monitor_definitions;
        
        boolean is_measuring_active_test;
        TestConfigurationDescription sample_description;
        EngineMetricSetDefinition sample_engine_definition;
        
        // The active test, its map and the monitor definitions are read under the modification
        // lock so they form one consistent snapshot.
        synchronized (MetricStorageService.getModificationLock())
        {
            active_service = LiveMetricService.getActiveInstance();
            LoadtestResult test = active_service.getTest();
            active_test_id = test.getTestId();
            test_start_time = test.getStartTime();
            active_map = this.getActiveMap(active_service);
            monitor_definitions = _monitor.getActiveEngineDefinitions();
            
            if (monitor_definitions == null)
            {
                //we only persist metrics for active engines
                return false;
            }

            is_measuring_active_test = Utils.equal(sample_test_id, active_test_id);
            Set<Integer> metrics = samples.getAvailableMetricSetIds();
            
            // A sample list with no metric set ids has nothing to merge.
            if (metrics.isEmpty())
            {
                return false;
            }
            
            // The active map is used directly only when three things hold: the samples belong to
            // the active test, the monitor's definition is in that test's engine list, and the
            // monitor definition knows every metric set id in the samples.
            if (is_measuring_active_test
                && active_service.getTest().getDefinition().getEngineDefinition().getEngineList().contains(monitor_definitions)
                && monitor_definitions.getSetIds().containsAll(metrics))
            {
                this._last_test_collection_service = active_service;
                this._last_test_collection_map = active_map;
                this._last_test_collection_id = active_test_id;
                return true;
            }
            
            //there's some kind of mismatch going on here.  We will need to 
            //acquire a new test configuration description for the samples
            sample_description = null;
        }
    
        //fetch the description from the engine outside of the lock
        try
        {
            // The remote call runs outside the lock so a slow engine does not hold up other
            // holders of the modification lock.
            sample_description = this._monitor.getEngine().getActiveTestDescription();
        }
        catch (Exception ex)
        {
            //can not get engine description in order to process samples
            _monitor.reportError(ex);
            Debug.log.out("DataCollector.processSamples(ESL) - discarding samples without descriptions due to error " + ex.getMessage());
            return false;              
        }
        
        // A description for another test means the engine has moved on, so these samples are
        // discarded.
        if (sample_description == null || !Utils.equal(sample_test_id, sample_description.getTestId()))
        {
            return false;
        }

        sample_engine_definition = sample_description.getEngineDefinitions();


        if (is_measuring_active_test)
        {
            //ask the manager to replace the monitor's definitions with the engine's;
            //samples are discarded if the replacement fails
            boolean replaced = _monitor._manager.requestDefinitionReplacement(_monitor, active_service, monitor_definitions, sample_engine_definition);
            
            if (replaced)
            {
                this._last_test_collection_service = active_service;
                this._last_test_collection_map = active_map;
                this._last_test_collection_id = active_test_id;
            }
            
            return replaced;
        }

        //samples belong to a test other than the active one, so correlate the
        //engine's definitions with the monitor's
        synchronized (MetricStorageService.getModificationLock())
        {
            EngineMetricSetDefinition local_definition = _monitor.getActiveEngineDefinitions();
            
            // Identity comparison with the snapshot: if the definitions were replaced while the
            // lock was released, correlating against the old ones would key the map wrongly.
            if (local_definition != monitor_definitions)
            {
                //engine got modified from when we queried for the metric set...
                return false;
            }

            // The correlated map is keyed by the engine's set ids. The cached test id is the
            // sample's, not the active test's.
            this._last_test_collection_map = correlate(test_start_time, local_definition, active_map, sample_engine_definition);
        }

        this._last_test_collection_service = active_service;
        // Caches the sample's own test id, so later batches from the same test take the fast path.
        this._last_test_collection_id = sample_test_id;
        return true;
    }
    
    /**
     * Computes a new MetricSetMap to represent the merger of two collection
     * definitions.
     * <p>
     * In the case that the two definitions are not the same object reference, 
     * this will create a new map and fill it according to the correlative 
     * relationship between those two definitions.  Otherwise the given map is 
     * returned.
     * 
     * @param   starttime
     *          the time in milliseconds-since-the-epoch when the test started
     *
     * @param   localdef
     *          the definition whose set IDs are the keys of map
     *
     * @param   map
     *          a map containing values for subsets of localdef
     *
     * @param   remotedef
     *          the definition reported by the engine
     * 
     * @return  A MetricSetMap keyed by the set IDs of remotedef.
     */
    public static MetricSetMap correlate(long starttime, EngineMetricSetDefinition localdef, MetricSetMap map, EngineMetricSetDefinition remotedef)
    {
        if (localdef == remotedef)
        {
            // When both definitions are the same object, the existing map is returned as is, with
            // no copy.
            return map;
        }
        
        MetricSetMap correlated = new MetricSetMap();
        
        correlate(starttime, localdef, map, remotedef, correlated);
        
        return correlated;
    }
            
    /**
     * This recursive method correlates two metric set definitions.
     * 
     */
    private static void correlate(long test_start, MetricSetDefinition seta, MetricSetMap mapa, MetricSetDefinition setb, MetricSetMap mapb)
    {
        // Definitions of different classes at any depth cannot be correlated and throw.
        if (seta.getClass() != setb.getClass())
            throw new IllegalArgumentException("Can not correlate " + seta.getClass() + " with " + setb.getClass());

        IMetricSet targetset = mapa.getSet(seta.getSetId());
               
        //sets with an elapsed time metric are merged through a time-resetting merger
        int timeindex = setb.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        
        // Sets with an elapsed time metric get a fresh engine set. A TimeResetMerger listener
        // merges it into the target relative to the test start, and the map then points at the
        // fresh set.
        if (timeindex>=0)
        {
            IMetricSet engineset = new MetricSet(setb);
            
            TimeResetMerger merger = new TimeResetMerger(targetset, engineset, test_start, timeindex);
            new MergeListener(SaveSchedulingPriority.LIVE_MERGE, merger).activateListeners();
            targetset = engineset;
        }
        
     
            
            
        // Each of the engine's set ids maps either to the local set or to the intermediate engine
        // set.
        mapb.putSet(setb.getSetId(), targetset);
        
        if (!(seta instanceof CompositeMetricSetDefinition))
        {
            return;
        }
        
        //only composite definitions have subsets to correlate
        List<? extends MetricSetDefinition> lseta = ((CompositeMetricSetDefinition) seta).getSubsets();
        List<? extends MetricSetDefinition> lsetb = ((CompositeMetricSetDefinition) setb).getSubsets();
        
        // When the subset counts differ, the children are left uncorrelated; only this level is
        // mapped.
        if (lseta.size() != lsetb.size())
            return;
        
        Iterator<? extends MetricSetDefinition> ita = lseta.iterator();
        Iterator<? extends MetricSetDefinition> itb = lsetb.iterator();
        
        while (ita.hasNext())
        {
            MetricSetDefinition subseta = ita.next();
            // Subsets are paired by position in their lists.
            MetricSetDefinition subsetb = itb.next();
            
            correlate(test_start, subseta, mapa, subsetb, mapb);
        }

        if (itb.hasNext())
            throw new NoSuchElementException("Different number of elements in correlated sets " + seta + ", " + setb);
    }

    protected void handleSampleCollectionError(Throwable ex, LiveMetricService service, long request_time) 
    {
        // reportError decides whether this error is also stored in the test.
        boolean recorderror = _monitor.reportError(ex);

        if (recorderror)
        {
            /* record back to the server that we've had a problem */
            EngineError.storeErrorInTest("sample_failure", _monitor.getConfiguration().getEngineName(), ex, service, request_time, _priority);
        }
    }

    protected void pauseForCommunicationReset() 
    {
        //pause before retrying after an engine communication error
        try
        {
            // Waits 5 s before the next attempt. An interrupt is logged and not rethrown, so the
            // run loop's active-thread check decides whether to stop.
            Thread.sleep(ERROR_RETRY_LATENCY);
        }
        catch (InterruptedException ie)
        {
            Debug.log.out("DataCollector interrupted while pausing between engine communication errors:", ie);
        }
    }

    /**
     * Performs the work of extracting and collating samples from the engine.
     * 
     * @param engine
     *        iPlaybackEngine from which to acquire samples on this pass.
     *        
     * @return 
     *          a list of sample lists to process
     * 
     * @throws InterruptedException
     *         the thread was halted in its normal course of operations before
     *         returning from this method
     * 
     * @throws RemoteException
     *         the server did not respond to an RMI call
     * 
     */
    protected abstract List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException;
    
    /**
     * Runs one cycle of sample acquisition, collation, and recording.
     * 
     * @throws InterruptedException
     *         the thread was interrupted while gathering samples
     */
    protected void runCollectionTask() throws InterruptedException
    {
        // Initialized before the try so the error handler has a time and a service even if
        // getEngine throws.
        long request_time = System.currentTimeMillis();
        
        LiveMetricService service = this._last_test_collection_service;
        
        try
        {
            //we MUST get the engine inside of this block to catch communication
            //exceptions
            iPlaybackEngine engine = _monitor.getEngine();
            // Taken again after the engine is obtained so the time reflects the sample request
            // itself.
            request_time = System.currentTimeMillis();
            service = this._last_test_collection_service;
            List<EngineSampleList> samples = gatherSamplesFromEngine(engine);
            processSamples(samples);
        }
        catch (InterruptedException ie)
        {
            // Interrupts and runtime exceptions go to run instead of being recorded as sample
            // failures.
            throw ie;
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception ex)
        {
            // Checked exceptions, such as RMI or I/O failures, are recorded and followed by a
            // pause before the next attempt.
            handleSampleCollectionError(ex, service, request_time);
            pauseForCommunicationReset();
        }
    }
    
    @Override
    public void run()
    {
        while (isCurrentlyActiveCollector())
        {
            // Captured before the task so the Throwable handler below still has a service.
            LiveMetricService service = this._last_test_collection_service;
            
            try
            {
                runCollectionTask();
            }
            catch (InterruptedException e)
            {
                //the loop condition decides whether to continue
            }
            catch (RuntimeException re)
            {
                Debug.log.out("DataCollector - encountered unexpected exception while processing samples from engine " + _monitor.getConfiguration().getEngineName() + ':', re);
            }
            catch (ThreadDeath death)
            {
                // ThreadDeath is rethrown so the thread can still be killed.
                throw death;
            }
            catch (Throwable t)
            {
                // Errors such as OutOfMemoryError are recorded, and collection goes on without a
                // pause.
                handleSampleCollectionError(t, service, System.currentTimeMillis());
            }
        }
    }
    
    /**
     * Volatile because the run loop reads it without the lock.
     */
    private volatile Thread _active_thread = null;
    
    private static final long ERROR_RETRY_LATENCY = 5 * 1000; /* 5 seconds in ms */
    
    private UUID _last_test_collection_id = null;
    /**
     * Cached target for the last resolved test id; cleared at the end of each sample stream.
     */
    private MetricSetMap _last_test_collection_map = null;
    
    /**
     * Volatile because other threads may read it; a null value means no test has been resolved
     * yet.
     */
    protected volatile LiveMetricService _last_test_collection_service = null;
    
    public static boolean _debug_process_sample_list = DebugProperties.getDebugState("engines.DataCollector.processSampleList");
    public static boolean _debug_process_samples = DebugProperties.getDebugState("engines.DataCollector.processSamples");
    
}
