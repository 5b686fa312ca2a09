package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.util.threads.GroupParkPoint;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public final class EngineMonitor implements EngineAccessor {
    /** The number of errors to log for each communication problem - after this any further errors are supressed */
    private static final int ERROR_LOGGING_LIMIT = 4;

    /**
     * Create a monitor.
     * 
     * @param configuration_ configuration for engine to be monitored.
     */
    EngineMonitor(EngineConfiguration configuration_) {
        if (configuration_ == null) {
            throw new IllegalArgumentException();
        }
        _configuration = configuration_;
        _manager = _configuration.getConfigurationManager().getPlaybackManager();
        // Collector threads come from the manager's factory, so they run as daemons in the engine
        // playback thread group.
        _live_collector = new LiveDataCollector(this, _manager._thread_factory);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized iPlaybackEngine getEngine() throws RemoteException, NotBoundException {
        if (_engine == null) {
            _engine = _configuration.connectToEngine();
            // The logging budget restarts only after a successful remote call (see ping), so a
            // reconnect alone does not reopen it. If connectToEngine throws, _engine stays null and
            // the next call retries.
        }
        return _engine;
    }

    /**
     * Reset the monitor's reference to the engine.
     * <p/>
     * Any subsequent requests to {@link #getEngine()} will cause the monitor to attempt to reconnect. The cached engine
     * version is discarded as well.
     */
    synchronized void resetLiveEngineReference() {
        // once we assign a dead engine we don't reset it
        if (!(_engine instanceof DeadEngine)) {
            // The version belongs to the dropped connection, so it is cleared and re-fetched from
            // the next one.
            _engine = null;
            _cached_version = null;
        }
    }

    /**
     * Prepare this monitor's live data collector for the current live data service to be changed.
     * 
     * @param gate check point to target
     */
    void awaitServiceChange(GroupParkPoint gate) {
        _live_collector.prepareForServiceChange(gate);
    }

    /**
     * Increment error count and reset engine reference.
     * 
     * @param e an error encountered communicating with the engine for this iterator.
     * @return {@code true} iff the error should be logged.
     */
    synchronized boolean reportError(Throwable e) {
        // Post-increment compares the count before this error, so with a limit of 4 the 1st to 4th
        // errors are logged and the 5th onward are not.
        if (_errors++ < ERROR_LOGGING_LIMIT) {
            Debug.log.out("EngineMonitor: Error communicating with engine " + _configuration.getEngineName() + ": "
                    + e.getMessage());
        }
        // Fires only on the error that brings the count to exactly 4, so the suppression notice
        // appears once per run of errors.
        if (_errors == ERROR_LOGGING_LIMIT) {
            Debug.log.out("EngineMonitor: Supressing further errors for engine " + _configuration.getEngineName());
        }
        // Every reported error drops the cached engine, so the next getEngine call reconnects
        // instead of reusing the old reference.
        resetLiveEngineReference();
        // True for errors 1 to 4 since the last successful ping and false afterwards, matching
        // what was logged above.
        return _errors <= ERROR_LOGGING_LIMIT;
    }

    /**
     * Verify that the configured engine is reachable and not busy. Throw an exception is the engine is not ready.
     * 
     * @throws Exception if engine is not usable or not in an {@link EngineStatus#IDLE} state.
     */
    public void validateForCommand() throws Exception {
        iPlaybackEngine engine = getEngine();
        try {
            validateForCommand(engine);
        } catch (RemoteException e) {
            // Only failures talking to the engine are counted; an exception from getEngine above
            // propagates without reportError.
            reportError(e);
            throw e;
        }
    }

    /**
     * Verify that the argument engine is not busy. Throw an exception is the engine is not ready.
     * 
     * @param engine_ the engine to be validated
     * @throws Exception if engine is not in an {@link EngineStatus#IDLE} state.
     */
    public static void validateForCommand(iPlaybackEngine engine_) throws Exception {
        final EngineStatus status = engine_.getStatus();
        if (status != EngineStatus.IDLE) {
            EngineValidationException.fail("notready", new Object[] { status });
        }
    }

    /**
     * Verify that the configured engine is reachable, not busy and the exact version of the version of the trainer.
     * <p/>
     * <i>Note: The version check can be bypassed when {@link SystemProperties#mayBypassEngineVersionCheck()} allows
     * it</i>.
     * 
     * @throws Exception if engine is not usable, not in an {@link EngineStatus#IDLE} state, or using an incorrect
     *             version.
     */
    public void validateForPlayback() throws Exception {
        iPlaybackEngine engine = getEngine();
        try {
            EngineVersion trainer_version = LocalPlaybackEngine.getLocalVersion();
            EngineVersion engine_version = engine.getVersion();
            // The engine's version is stored on the configuration before the comparison, so it is
            // recorded even when validation fails.
            _configuration.setVersion(engine_version);
            // Versions must be equal unless the system property allows a mismatch.
            if (!trainer_version.equals(engine_version) && !SystemProperties.getInstance().mayBypassEngineVersionCheck()) {
                EngineValidationException.fail("wrongversion", new String[] { engine_version.getFullVersion(),
                        trainer_version.getFullVersion() });
            }
        } catch (RemoteException e) {
            reportError(e);
            throw e;
        }
        // Status is checked only after the version passes, so a wrong version is reported ahead of
        // a busy engine.
        validateForCommand();
    }

    EnginePlaybackManager getManager() {
        return _manager;
    }

    /**
     * Get the active engine definition object.
     * 
     * @return the engine's active engine definition or {@code null} if no definitions have been created or they have
     *         been destroyed.
     */
    public EngineMetricSetDefinition getActiveEngineDefinitions() {
        // Every write to _definitions happens under this same lock, so readers never see it
        // mid-update.
        synchronized (MetricStorageService.getModificationLock()) {
            return _definitions;
        }
    }

    private EngineMetricSetDefinition getEngineDefinition(LoadtestResultDefinition def_) {
        final AllEnginesMetricDefinition all_engine_def = def_.getEngineDefinition();
        // Each call takes a new set ID and registers another set with the all-engines definition.
        final EngineMetricSetDefinition engine_set = new EngineMetricSetDefinition(def_.getNextSetID(), _configuration
                .getEngineName());
        EngineMetricAccumulator.initializePreferredDefinitions(engine_set);
        all_engine_def.addEngineDefinition(engine_set);
        return engine_set;
    }

    /**
     * Create this engine's live definitions and start the live data collector.
     * <p/>
     * If we're not in a configurable mode then live definitions are also cloned from the loadtest summary.
     * <p/>
     * If this engine is configurable then it's own separate definitions are created and registered, but no cloning
     * occurs.
     * 
     * @param def_ the live definitions for the current test.
     * @param configurable_ {@code true} if configurable mode is active
     * @see EnginePlaybackManager#activate(EngineConfiguration)
     * @see LiveDataCollector#start()
     */
    void createDefinitions(LoadtestResultDefinition def_, boolean configurable_) {
        synchronized (MetricStorageService.getModificationLock()) {
            _definitions = getEngineDefinition(def_);
            if (!configurable_) {
                // Outside configurable mode the engine set starts as a copy of the summary
                // definitions.
                _definitions.cloneSummaryDefinition(def_);
            }
            // _definitions is assigned before the collector starts.
            _live_collector.start();
        }
    }

    /** @return the configuration for this monitor. */
    public final EngineConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Reset the monitor and destroy all of this engine's live definitions
     * <p/>
     * <b>side effects</b>
     * <ul>
     * <li>Cancels this monitor's live data collector</li>
     * <li>Throws away previous live definitions associated with this monitor</li>
     * </ul>
     * 
     * @see LiveDataCollector#stop()
     */
    protected void destroy() {
        synchronized (MetricStorageService.getModificationLock()) {
            final LiveMetricService service = LiveMetricService.getActiveInstance();

            if (_definitions != null) {
                // Definitions are unregistered from the test only under a configurable service;
                // otherwise the reference is simply dropped.
                if (service instanceof ConfigurableLiveService) {
                    destroyDefinitions((ConfigurableLiveService) service);
                }
            }

            _definitions = null;

            // Runs even when no definitions exist, so destroying an already destroyed monitor
            // still just stops the collector.
            _live_collector.stop();
        }
    }

    private void destroyDefinitions(ConfigurableLiveService service) {
        service.getTest().getDefinition().getEngineDefinition().removeEngineDefinition(_definitions);
        service.getLiveSetMap().removeSets(_definitions);
    }

    /**
     * Replace this monitor's metric definitions with a new set of definitions during a configurable mode
     * <p/>
     * This operation will not succeed if this engine is not currently collecting data.
     * 
     * @param service_ active configurable data service
     * @param old_def_ collection object being replaced by new object
     * @param new_def_ new collection object
     * @return {@code true} iff the replacement was successful
     * @see EnginePlaybackManager#requestDefinitionReplacement(EngineMonitor, com.dalvinia.datamodel.metrics.operation.LiveMetricService,
     *      EngineMetricSetDefinition, EngineMetricSetDefinition)
     */
    boolean replaceDefinitions(ConfigurableLiveService service_, EngineMetricSetDefinition old_def_,
            EngineMetricSetDefinition new_def_) {
        synchronized (MetricStorageService.getModificationLock()) {
            // Rejects replacing the current set with itself, a stale old_def_ that no longer
            // matches, and a monitor whose collector is stopped; a false result leaves everything
            // unchanged.
            if (new_def_ == _definitions) {
                return false;
            }
            if (old_def_ != _definitions) {
                return false;
            }
            if (!isActive()) {
                return false;
            }
            // Must run before the assignment, because destroyDefinitions unregisters whatever
            // _definitions refers to at that moment.
            destroyDefinitions(service_);
            _definitions = new_def_;
            final LoadtestResultDefinition test_def = service_.getTest().getDefinition();
            final AllEnginesMetricDefinition engine_def = test_def.getEngineDefinition();
            // Prevents registering the same set twice when new_def_ is already in the engine list.
            if (!engine_def.getEngineList().contains(_definitions)) {
                engine_def.addEngineDefinition(_definitions);
            }
            return true;
        }
    }

    /** Terminate this iterator with {@link DeadEngine}. */
    void kill() {
        destroy();
        // Installed after destroy; resetLiveEngineReference never clears a DeadEngine, so
        // getEngine returns it from now on instead of reconnecting.
        synchronized (this) {
            _engine = new DeadEngine();
        }
    }

    /**
     * @return {@code true} iff this monitor's live data collector is running. This method provides only a snapshot.
     */
    public boolean isActive() {
        return _live_collector.isRunning();
    }

    /**
     * @return the engine's version, fetched from the engine once and cached.
     * @throws RemoteException
     * @throws NotBoundException
     */
    public EngineVersion getCachedVersion() throws RemoteException, NotBoundException {
        if (_cached_version == null) _cached_version = getEngine().getVersion();
        return _cached_version;
    }

    /**
     * Get the last measured ping to the engine.
     * 
     * @return time to ping engine or negative if error occurs during ping
     */
    public long getPingNanos() {
        return _actual_ping;
    }

    /** Calculate ping to engine and cache results. */
    public long ping() {
        long start;
        long end;
        try {
            final iPlaybackEngine engine = getEngine();
            engine.getVersion(); // first call is not timed
            start = System.nanoTime();
            engine.getVersion();
            end = System.nanoTime();
            // A successful round trip restarts the logging budget, so each later outage gets its
            // own four logged errors.
            synchronized (this) {
                _errors = 0;
            }
            // One timed round trip, e.g. start 1,000,000 and end 2,500,000 gives 1,500,000 ns (1.5
            // ms).
            return _actual_ping = end - start;
        } catch (Exception e) {
            // Any failure, including failing to connect, stores -1 and is counted as an error.
            _actual_ping = -1;
            reportError(e);
            return -1;
        }
    }

    private EngineMetricSetDefinition _definitions;
    private iPlaybackEngine _engine = null;
    private final LiveDataCollector _live_collector;
    private final EngineConfiguration _configuration;
    final EnginePlaybackManager _manager;
    private int _errors = 0;
    private EngineVersion _cached_version = null;
    /**
     * Volatile so the unsynchronized getPingNanos sees a value written by another thread.
     */
    private volatile long _actual_ping = -1;
}
