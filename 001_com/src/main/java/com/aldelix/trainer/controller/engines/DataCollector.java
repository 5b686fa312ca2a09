/*
 * Runs a collection loop on its own thread. Each pass asks a subclass to gather sample lists from
 * the monitored engine, then schedules each list to be merged into a metric map. Before
 * scheduling, it finds out which test and map a list belongs to. It first tries the cached test
 * id, then the live test read under the storage modification lock, and last the engine's own test
 * description. That last step either requests a definition replacement or builds a correlated map.
 * A null list marks the end of samples and clears the cache. start, stop and stopIfActive manage
 * which thread is active, and run exits once that thread is no longer the current one.
 */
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

abstract class DataCollector implements Runnable
{
    public DataCollector(final EngineMonitor lem, final ThreadFactory factory, final SaveSchedulingPriority priority)
    {
        // The non-short-circuit | evaluates all three checks; any null argument throws
        // NullPointerException.
        if (lem == null | factory == null | priority == null)
            throw new NullPointerException();
        _monitor = lem;
        _factory = factory;
        _priority = priority;
    }

    protected synchronized void start()
    {
        // After stop() clears _active_thread, start() makes a new thread at once while the old one
        // may still finish its current pass; the old thread then leaves its loop because it is no
        // longer the active collector.
        if (!isRunning())
        {
            try
            {
                _active_thread = _factory.newThread(this);
                // The thread name joins the concrete subclass name with the engine name, for
                // example "XCollector for engine1".
                _active_thread.setName(this.getClass().getSimpleName() + " for " + _monitor.getConfiguration().getEngineName());
                _active_thread.start();
            }
            catch (final OutOfMemoryError e)
            {
                // The OOM monitor is told before the error is rethrown, so a failed thread
                // creation still propagates to the caller.
                OOMMonitor.notifyOOM(e);
                throw e;
            }
        }
    }

    protected void stop()
    {
        final Thread t;
        // The thread is read and cleared under the lock, but interrupted outside it; the interrupt
        // wakes a sleeping or blocked collector, and run's loop test then fails.
        synchronized (this)
        {
            t = _active_thread;
            _active_thread = null;
        }
        if (t != null)
            t.interrupt();
    }

    private boolean isCurrentlyActiveCollector()
    {
        return _active_thread == Thread.currentThread();
    }

    /**
     * Lets the collector thread end its own loop; from any other thread it returns false and
     * changes nothing.
     */
    protected synchronized boolean stopIfActive()
    {
        if (!isCurrentlyActiveCollector())
            return false;
        _active_thread = null;
        return true;
    }

    public synchronized boolean isRunning()
    {
        // A thread that has already died counts as not running, so start() will replace it.
        return _active_thread != null && _active_thread.isAlive();
    }

    /**
     * @Note DO NOT MAKE SYNCHRONIZED
     */
    protected void processSamples(final List<EngineSampleList> iterator) throws IOException, NotBoundException
    {
        // A null list means the end of the sample stream; an empty list processes nothing and
        // keeps the cached target.
        if (iterator != null)
        {
            if (_debug_process_sample_list)
                Debug.log.out(Thread.currentThread().getName() + " processing sample list cache of size " + iterator.size());
            for (final EngineSampleList samplelist : iterator)
                processSamples(samplelist);
        }
        else
            handleEndOfSampleList();
    }

    protected abstract MetricSetMap getActiveMap(LiveMetricService service);

    protected void handleEndOfSampleList() throws IOException, NotBoundException
    {
        // Clearing the cached id and map forces the next sample list to go through the full lookup
        // in synchronizeTargetMetricSet.
        _last_test_collection_id = null;
        _last_test_collection_map = null;
    }

    /**
     * @Note DO NOT SYNCHRONIZE THIS
     */
    private void processSamples(final EngineSampleList samples)
    {
        if (_debug_process_samples)
            Debug.log.out(Thread.currentThread().getName() + " processing samples " + samples);
        // A merge is scheduled only when a target was resolved; it uses the map that
        // synchronizeTargetMetricSet just cached.
        if (synchronizeTargetMetricSet(samples))
            MetricStorageService.schedule(new EngineListMergeEvent(_priority, samples, _last_test_collection_map));
    }

    private boolean synchronizeTargetMetricSet(final EngineSampleList samples)
    {
        final UUID sample_test_id = samples.getTestId();
        // Fast path: samples for the same test as the previous list reuse the cached map without
        // taking any lock.
        if (Utils.equal(sample_test_id, _last_test_collection_id))
            return true;

        // Check the most common case first - current test
        final LiveMetricService active_service;
        final UUID active_test_id;
        final long test_start_time;
        final MetricSetMap active_map;
        final EngineMetricSetDefinition monitor_definitions;
        final boolean is_measuring_active_test;
        TestConfigurationDescription sample_description;
        // Service, test, map and monitor definitions are read together under the storage lock, so
        // they describe one consistent state.
        synchronized (MetricStorageService.getModificationLock())
        {
            active_service = LiveMetricService.getActiveInstance();
            final LoadtestResult test = active_service.getTest();
            active_test_id = test.getTestId();
            test_start_time = test.getStartTime();
            active_map = getActiveMap(active_service);
            monitor_definitions = _monitor.getActiveEngineDefinitions();
            if (monitor_definitions == null)
                return false; // Something stopped the test monitor since we got the samples
            is_measuring_active_test = Utils.equal(sample_test_id, active_test_id);

            final Set<Integer> metrics = samples.getAvailableMetricSetIds();
            if (metrics.isEmpty())
                return false; // No need to process a meaningless empty sample

            // Direct use needs three things: the samples belong to the active test, this monitor's
            // definition is one of the test's engines, and every metric set id in the samples is
            // known to it.
            if (is_measuring_active_test
                    && active_service.getTest().getDefinition().getEngineDefinition().getEngineList().contains(monitor_definitions)
                    && monitor_definitions.getSetIds().containsAll(metrics))
            {
                _last_test_collection_service = active_service;
                _last_test_collection_map = active_map;
                _last_test_collection_id = active_test_id;
                return true;
            }
            // Any other case falls through to asking the engine, which happens after the lock is
            // released.
            sample_description = null;
        }

        // Ask the engine which test the samples describe
        try
        {
            // The engine call is made outside the storage lock; any failure is reported and the
            // samples are dropped.
            sample_description = _monitor.getEngine().getActiveTestDescription();
        }
        catch (Exception ex)
        {
            _monitor.reportError(ex);
            Debug.log.out("DataCollector.processSamples(ESL) - discarding samples without descriptions due to error " + ex.getMessage());
            return false;
        }
        // Samples are dropped when the engine now describes a different test (or none) than the
        // one the samples carry.
        if (sample_description == null || !Utils.equal(sample_test_id, sample_description.getTestId()))
            return false; // The engine no longer describes the test these samples belong to
        final EngineMetricSetDefinition sample_engine_definition = sample_description.getEngineDefinitions();

        // The samples' definitions do not match the ones we are monitoring
        if (is_measuring_active_test)
        {
            // For the active test with mismatched definitions, the manager decides whether to swap
            // in the engine's definitions; the cache is updated only if it did.
            final boolean replaced = _monitor._manager.requestDefinitionReplacement(_monitor, active_service, monitor_definitions, sample_engine_definition);
            if (replaced)
            {
                _last_test_collection_service = active_service;
                _last_test_collection_map = active_map;
                _last_test_collection_id = active_test_id;
            }
            return replaced;
        }
        // For samples of a non-active test, the monitor's definitions are re-read under the lock;
        // if their identity changed since the first snapshot, the samples are dropped.
        synchronized (MetricStorageService.getModificationLock())
        {
            final EngineMetricSetDefinition local_definition = _monitor.getActiveEngineDefinitions();
            if (local_definition != monitor_definitions)
                return false;
            _last_test_collection_map = correlate(test_start_time, local_definition, active_map, sample_engine_definition);
        }
        _last_test_collection_service = active_service;
        // The samples' own test id is cached, not the active one, so further lists from that same
        // test take the fast path.
        _last_test_collection_id = sample_test_id;
        return true;
    }

    /**
     * Identical definition objects return the given map as is; otherwise a new map is filled keyed
     * by the remote definition's set ids.
     */
    public static MetricSetMap correlate(final long starttime, final EngineMetricSetDefinition localdef, final MetricSetMap map, final EngineMetricSetDefinition remotedef)
    {
        if (localdef == remotedef)
            return map;
        final MetricSetMap correlated = new MetricSetMap();
        correlate(starttime, localdef, map, remotedef, correlated);
        return correlated;
    }

    /**
     * @Note DO NOT SYNCHRONIZE THIS METHOD
     */
    private static void correlate(final long test_start, final MetricSetDefinition seta, final MetricSetMap mapa, final MetricSetDefinition setb, final MetricSetMap mapb)
    {
        // Only definitions of exactly the same class can be paired, and a composite's subsets are
        // paired by position.
        if (seta.getClass() != setb.getClass())
            throw new IllegalArgumentException("Can not correlate " + seta.getClass() + " with " + setb.getClass());
        IMetricSet targetset = mapa.getSet(seta.getSetId());
        // If the remote set has an elapsed-time metric, a fresh set of the remote shape is stored
        // in its place. A TimeResetMerger, registered at LIVE_MERGE priority, ties it to the local
        // set with the test start and that metric index.
        final int timeindex = setb.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if (timeindex >= 0)
        {
            final IMetricSet engineset = new MetricSet(setb);
            final TimeResetMerger merger = new TimeResetMerger(targetset, engineset, test_start, timeindex);
            new MergeListener(SaveSchedulingPriority.LIVE_MERGE, merger).activateListeners();
            targetset = engineset;
        }
        // Without an elapsed-time metric, the local set is stored directly under the remote set
        // id.
        mapb.putSet(setb.getSetId(), targetset);

        if (!(seta instanceof CompositeMetricSetDefinition))
            return;
        final List<? extends MetricSetDefinition> lseta = ((CompositeMetricSetDefinition) seta).getSubsets();
        final List<? extends MetricSetDefinition> lsetb = ((CompositeMetricSetDefinition) setb).getSubsets();
        // Composites whose subset counts differ keep only their top-level pairing; their subsets
        // are left out of the map.
        if (lseta.size() != lsetb.size())
            return;
        final Iterator<? extends MetricSetDefinition> ita = lseta.iterator();
        final Iterator<? extends MetricSetDefinition> itb = lsetb.iterator();
        while (ita.hasNext())
            correlate(test_start, ita.next(), mapa, itb.next(), mapb);
        if (itb.hasNext())
            throw new NoSuchElementException("Different number of elements in correlated sets " + seta + ", " + setb);
    }

    protected void handleSampleCollectionError(final Throwable ex, final LiveMetricService service, final long request_time)
    {
        // The error is stored in the test as "sample_failure" only when the monitor's reportError
        // returns true.
        final boolean recorderror = _monitor.reportError(ex);
        if (recorderror)
            EngineError.storeErrorInTest("sample_failure", _monitor.getConfiguration().getEngineName(), ex, service, request_time, _priority);
    }

    protected void pauseForCommunicationReset()
    {
        try
        {
            // The pause is ERROR_RETRY_LATENCY (5000 ms); an interrupt ends it early and is
            // logged, so the run loop rechecks whether it is still active.
            Thread.sleep(ERROR_RETRY_LATENCY);
        }
        catch (final InterruptedException ie)
        {
            Debug.log.out("DataCollector interrupted while pausing between engine communication errors:", ie);
        }
    }

    protected abstract List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException;

    protected void runCollectionTask() throws InterruptedException
    {
        // These first values are what get reported if getEngine() itself fails; they are refreshed
        // after it returns so they match the actual gather.
        long request_time = System.currentTimeMillis();
        LiveMetricService service = _last_test_collection_service;
        try
        {
            final iPlaybackEngine engine = _monitor.getEngine();
            request_time = System.currentTimeMillis();
            service = _last_test_collection_service;
            final List<EngineSampleList> samples = gatherSamplesFromEngine(engine);
            processSamples(samples);
        }
        catch (final InterruptedException ie)
        {
            // Interrupts and runtime exceptions go up to run(); only checked exceptions are
            // reported here and followed by the retry pause.
            throw ie;
        }
        catch (final RuntimeException re)
        {
            throw re;
        }
        catch (final Exception ex)
        {
            handleSampleCollectionError(ex, service, request_time);
            pauseForCommunicationReset();
        }
    }

    @Override
    public void run()
    {
        // The loop ends only when stop() or stopIfActive() clears _active_thread; interrupts are
        // ignored and the condition is tested again.
        while (isCurrentlyActiveCollector()) // Exit, if we stopped
        {
            // The service is captured before the pass, so errors other than exceptions, caught
            // below, are reported against it.
            final LiveMetricService service = _last_test_collection_service;
            try
            {
                runCollectionTask();
            }
            catch (final InterruptedException e)
            {
            }
            catch (final RuntimeException re)
            {
                // Runtime exceptions are logged and the loop continues at once, with no pause.
                Debug.log.out("DataCollector - encountered unexpected exception while processing samples from engine " + _monitor.getConfiguration().getEngineName() + ':', re);
            }
            catch (final ThreadDeath death)
            {
                // ThreadDeath is rethrown so the thread can really terminate; any other error is
                // reported and the loop goes on.
                throw death;
            }
            catch (final Throwable t)
            {
                handleSampleCollectionError(t, service, System.currentTimeMillis());
            }
        }
    }

    protected final EngineMonitor _monitor;
    private final ThreadFactory _factory;
    /**
     * Volatile so the running loop sees stop() clearing it.
     */
    private volatile Thread _active_thread = null;
    protected final SaveSchedulingPriority _priority;
    private static final long ERROR_RETRY_LATENCY = 5000L;
    /**
     * The cached test id and map are written and read by the processing path without a lock.
     */
    private UUID _last_test_collection_id = null;
    private MetricSetMap _last_test_collection_map = null;
    /**
     * Volatile because run() and runCollectionTask() read it for error reports while processing
     * rewrites it.
     */
    protected volatile LiveMetricService _last_test_collection_service = null;
    public static boolean _debug_process_sample_list = DebugProperties.getDebugState("engines.DataCollector.processSampleList");
    public static boolean _debug_process_samples = DebugProperties.getDebugState("engines.DataCollector.processSamples");
}
