package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controls active playback engines
 */
public final class EnginePlaybackManager {
    final EngineConfigurationManager _config_manager;

    EnginePlaybackManager(EngineConfigurationManager config_manager_) {
        // Caps the group's priority, so stopper threads created in it run at minimum priority.
        _dead_engines.setMaxPriority(Thread.MIN_PRIORITY);

        _config_manager = config_manager_;

        _thread_factory = new SimpleThreadFactory();
        _thread_factory.setThreadGroup(_threads);
        _thread_factory.setPriority(Thread.NORM_PRIORITY);
        // Daemon threads do not keep the JVM alive on exit.
        _thread_factory.setDaemon(Boolean.TRUE);
    }

    /** Test that this manager's engine list is not sealed. */
    private void verifyNotTesting() {
        if (isTesting()) {
            throw new IllegalStateException("Engine list is sealed");
        }
    }

    /** @return true iff this object is engaged in a test. */
    public boolean isTesting() {
        return _test_manager.get() != null;
    }

    /** @return number of activated engines. */
    public int getActivatedEngineCount() {
        return _engine_monitors.size();
    }

    /**
     * Activate an engine configuration and enable monitoring of the engine's metrics
     * 
     * @param configuration_ engine configuration to activate
     * @throws IllegalStateException if this object is engaged in a test at the time of this call
     */
    void activate(EngineConfiguration configuration_) throws Exception {
        // Fails fast before a monitor is created; repeated inside the lock because a test may
        // start in between.
        verifyNotTesting();
        final EngineMonitor monitor = configuration_.createAndSetMonitor();
        if (monitor == null) {
            throw new NullPointerException();
        }
        synchronized (this) {
            try {
                verifyNotTesting();
            } catch (IllegalStateException e) {
                // A test started meanwhile: clean up this engine before
                // rethrowing.
                configuration_.destroyProvider();
                throw e;
            }
            _engine_monitors.add(monitor);
            synchronized (MetricStorageService.getModificationLock()) {
                final LiveMetricService service = LiveMetricService.getActiveInstance();
                // Under a configurable service the engine keeps its own definitions rather than
                // cloning the summary.
                monitor.createDefinitions(service.getTest().getDefinition(), service instanceof ConfigurableLiveService);
                service.getLiveSetMap().prepareSets(monitor.getActiveEngineDefinitions());
            }
            // Listeners are notified while this manager's lock is held.
            getListener().engineActivationStateChanged(configuration_);
        }
    }

    synchronized boolean requestDefinitionReplacement(EngineMonitor monitor_, LiveMetricService service_,
            EngineMetricSetDefinition old_, EngineMetricSetDefinition new_) {
        // Refused while a test runs or when the service is not configurable, without notifying
        // listeners.
        if (isTesting()) {
            return false;
        }
        if (!(service_ instanceof ConfigurableLiveService)) {
            return false;
        }
        ConfigurableLiveService configurable = (ConfigurableLiveService) service_;
        boolean replaced;
        synchronized (MetricStorageService.getModificationLock()) {
            replaced = monitor_.replaceDefinitions(configurable, old_, new_);
            if (replaced) {
                configurable.getLiveSetMap().prepareSets(new_);
            }
        }
        // Listeners are notified even when the monitor refused the replacement.
        getListener().engineActivationStateChanged(monitor_.getConfiguration());
        return replaced;
    }

    /**
     * Remove an engine from the configuration created by {@link #activate(EngineConfiguration)}.
     * 
     * @param config_ previously activated engine to deactivate
     */
    void deactivate(EngineConfiguration config_) {
        synchronized (this) {
            verifyNotTesting();
            // If the monitor is not listed, remove does nothing, but the provider is still
            // destroyed and listeners notified.
            _engine_monitors.remove(config_._monitor);
            config_.destroyProvider();
            getListener().engineActivationStateChanged(config_);
        }
    }

    private synchronized void removeInactiveMonitors() {
        final Iterator<EngineMonitor> iter = _engine_monitors.iterator();
        while (iter.hasNext()) {
            final EngineMonitor next = iter.next();
            if (!next.isActive()) {
                iter.remove();
            }
        }
    }

    /**
     * Prepare this object for a test and bind the engines to a new test.
     * 
     * @param test_ the test being prepared for
     * @return the engine test manager (this object is now "engaged in a test").
     */
    public EngineTestManager prepareForTest(LoadtestResult test_) throws Exception {
        if (test_ == null) {
            throw new IllegalArgumentException();
        }
        // Here we initialize the manager for the test, but do not set it as
        // the local reference for the manager until certain failure has been
        // ruled out. Activating an engine could always throw an exception.
        final EngineTestManager test_manager = new EngineTestManager(this, test_.getName());
        // Runs outside the lock; a failure here leaves this manager not testing.
        test_manager.prepareEngines();
        synchronized (this) {
            synchronized (MetricStorageService.getModificationLock()) {
                setActiveTest(test_, false);
                new TestCollectionLiveService(test_).activate();
            }
            // Set last, so isTesting turns true only once definitions and the test collection
            // service exist; if anything earlier throws, no test is recorded.
            _test_manager.set(test_manager);
        }
        return test_manager;
    }

    /**
     * Replace all active engine definitions with configuration definitions and a configuration data collection service.
     */
    public void switchToConfigurableData() {
        // The configurable service is activated first, and its test is then used to rebuild
        // definitions in configurable mode.
        setActiveTest(ConfigurableLiveService.activateInstance().getTest(), true);
    }

    private synchronized void setActiveTest(LoadtestResult test_, boolean configurable_) {
        synchronized (MetricStorageService.getModificationLock()) {
            // Mergers from the previous test are removed before new definitions are built.
            if (_mergers != null) {
                MergeListener.destroyListeners(_mergers);
                _mergers = null;
            }
            // Monitors whose collector has stopped are dropped first, so only running engines get
            // definitions for the new test.
            removeInactiveMonitors();
            for (EngineMonitor iterator : _engine_monitors) {
                iterator.createDefinitions(test_.getDefinition(), configurable_);
            }
            test_.getMetricSetMap().prepareSets(test_.getDefinition());
            if (!configurable_) {
                // Mergers are registered only for a test collection, never in configurable mode.
                _mergers = MergeListener.registerListeners(SaveSchedulingPriority.DEEP_MERGE, MetricSetMerger
                        .createMergers(test_.getDefinition(), test_.getMetricSetMap()));
            }
        }
    }

    /** @return a non-modifiable view of the engine list. */
    public List<EngineMonitor> getEngineList() {
        // A live read-only view; later activations and removals show through it.
        return Collections.unmodifiableList(_engine_monitors);
    }

    /** @return configurations associated with active engines. */
    public synchronized EngineConfiguration[] getActiveConfigurations() {
        // Sized and filled under the same lock, so nextIndex always stays within the array.
        final EngineConfiguration[] returned = new EngineConfiguration[_engine_monitors.size()];
        for (final ListIterator<EngineMonitor> iterator = _engine_monitors.listIterator(); iterator.hasNext();) {
            returned[iterator.nextIndex()] = iterator.next().getConfiguration();
        }
        return returned;
    }

    EngineActivationListener getListener() {
        return _config_manager._activation_listener;
    }

    void deactivateTestManager(EngineTestManager manager_) {
        // Clears only if manager_ is still current, so an older test manager cannot end a newer
        // test.
        _test_manager.compareAndSet(manager_, null);
    }

    /** @return non-null if test is active, or {@code null} otherwise. */
    public EngineTestManager getTestManager() {
        return _test_manager.get();
    }

    /** @return true if there are monitors. */
    public synchronized boolean hasMonitors() {
        return !_engine_monitors.isEmpty();
    }

    /** @return number of engine monitors */
    public synchronized int getNumberOfMonitors() {
        return _engine_monitors.size();
    }

    public void kill(final EngineMonitor failed_iterator_, final Exception e_, final String test_name_,
            final String action_, final long trainer_time_) {
        Debug.log.out("EngineIterator.kill()", e_);
        synchronized (this) {
            // Counts the error and drops the engine reference before either path runs.
            failed_iterator_.reportError(e_);
            final EngineConfiguration config = failed_iterator_.getConfiguration();
            // During a test the monitor stays listed but is killed and a stopper is scheduled;
            // outside a test it is only removed from the list.
            if (isTesting()) {
                if (!_engine_monitors.contains(failed_iterator_)) {
                    // The kill still proceeds after logging.
                    Debug.log.out("EnginePlaybackManager.kill - asked to kill unmanaged or previously killed engine: "
                            + config.getEngineName());
                }
                failed_iterator_.kill();
                RunawayEngineStopper.scheduleStop(config, action_, this);
            } else {
                _engine_monitors.remove(failed_iterator_);
            }
            config.destroyProvider();
            // Listeners are notified within the lock.
            final EngineActivationListener listener_ = getListener();
            listener_.engineActivationStateChanged(config);
            listener_.engineForcablyDisabled(config, e_);
        }
        // Stored after the lock is released, at DEEP_SAVE priority.
        EngineError.storeErrorInTest(test_name_, failed_iterator_.getConfiguration().getEngineName(), e_, null,
                trainer_time_, SaveSchedulingPriority.DEEP_SAVE);
    }

    final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Engine Playback Threads");
    /**
     * Child of _threads, so stopper threads belong to the playback thread hierarchy.
     */
    final ThreadGroup _dead_engines = new ThreadGroup(_threads, "Terminated Engine Stoppers");

    final SimpleThreadFactory _thread_factory;

    private final List<EngineMonitor> _engine_monitors = Collections
            .synchronizedList(new ArrayList<EngineMonitor>());
    /**
     * Atomic so isTesting and getTestManager can read it without taking this manager's lock.
     */
    private final AtomicReference<EngineTestManager> _test_manager = new AtomicReference<EngineTestManager>();

    /**
     * Null whenever no mergers are registered, such as in configurable mode.
     */
    private List<MergeListener> _mergers = null;
}
