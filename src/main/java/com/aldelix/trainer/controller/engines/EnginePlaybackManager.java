package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MergerHandler;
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
 * A simple manager for providing a concurrent
 * container for all {@link EngineMonitor}s.
 */
public final
class EnginePlaybackManager
{
	/**
	 * Thread priority and daemon status for all playback threads.
	 */
	private static final int THREAD_PRIORITY = 5;
	private static final boolean threads_are_daemon = true;

	EnginePlaybackManager(EngineConfigurationManager ecm) {
		// Stopper threads for terminated engines run at the lowest priority.
		_dead_engines.setMaxPriority (1);
		_config_manager = ecm;
		_thread_factory = new SimpleThreadFactory();
		_thread_factory.setThreadGroup(_threads);
		_thread_factory.setPriority(THREAD_PRIORITY);
		// Daemon threads do not keep the JVM running at exit.
		_thread_factory.setDaemon(threads_are_daemon);
	}

	private
	void verifyNotTesting()
	{
	if (isTesting())
		throw new IllegalStateException("Engine list is sealed");
	}

	/**
	 * Return {@code true} if a test manager is active.
	 */
	public
	boolean isTesting()
	{
	// Testing means a test manager is set; deactivateTestManager() clears it.
	if (_test_manager.get() != null)
		return true;
	return false;
	}

	/**
	 * This count reflects activated Monitors and not necessarily interfaces
	 * that have been connected to or are 'live' datasources.
	 */
	public
	int getActivatedEngineCount()
	{
	return _engine_monitors.size();
	}

	/**
	 * Create a monitor for the provided configuration, add it to the managed list
	 * and create its definitions in the active live service.
	 */
	void activate(EngineConfiguration config)
	throws Exception
	{
	// Checked before createAndSetMonitor(), so no provider is created while a test is already
	// running.
	verifyNotTesting();
	final EngineMonitor monitor = config.createAndSetMonitor();
	if (monitor == null) throw new NullPointerException();

	synchronized (this)
		{
		try {
			/* concurrency recheck - another thread could change isTesting() between when we
			 * check above and when we lock to do our internal stuff */
			verifyNotTesting();
			}
		catch (IllegalStateException ise)
			{
			// The provider created above is destroyed when a test started in between.
			config.destroyProvider();
			throw ise;
			}
		// Here, as elsewhere in this class, this manager is locked before the modification lock.
		_engine_monitors.add (monitor);
		synchronized (MetricStorageService.getModificationLock())
			{
			// create engine definitions and prepare the live sets
			final LiveMetricService live_service = LiveMetricService.getActiveInstance();
			monitor.createDefinitions(live_service.getTest().getDefinition(), live_service instanceof ConfigurableLiveService);
			live_service.getLiveSetMap().prepareSets(monitor.getActiveEngineDefinitions());
			}
		// Listeners are told while the manager's lock is still held.
		getListener().engineActivationStateChanged(config);
		}
	}

	synchronized
	boolean requestDefinitionReplacement(EngineMonitor monitor, LiveMetricService lms, EngineMetricSetDefinition existing, EngineMetricSetDefinition replacement)
	{
	if (isTesting()) return false;
	if (!(lms instanceof ConfigurableLiveService)) return false;
	final ConfigurableLiveService service = (ConfigurableLiveService)lms;
	boolean rc;
	synchronized (MetricStorageService.getModificationLock())
		{
		rc = monitor.replaceDefinitions(service, existing, replacement);
		if (rc)
			service.getLiveSetMap().prepareSets(replacement);
		}
	// Listeners are notified even when nothing was replaced.
	getListener().engineActivationStateChanged(monitor.getConfiguration());
	return rc;
	}

	/**
	 * Remove the monitor of a configuration and destroy its provider.
	 */
	void deactivate(EngineConfiguration config)
	{
	synchronized (this)
		{
		// Unlike activate(), the testing check and the removal happen under one lock.
		verifyNotTesting();
		_engine_monitors.remove (config._monitor);
		config.destroyProvider();
		getListener().engineActivationStateChanged(config);
		}
	}

	/**
	 * Remove every monitor that is no longer active from the list.
	 */
	private synchronized
	void removeInactiveMonitors()
	{
	Iterator<EngineMonitor> it = _engine_monitors.iterator();
	while (it.hasNext())
		if (!it.next().isActive()) it.remove();
	}

	public EngineTestManager prepareForTest(LoadtestResult results)
	throws Exception
	{
	if (results == null) throw new IllegalArgumentException();
	EngineTestManager testmanager = new EngineTestManager(this, results.getName());
	// Engines are prepared before any lock is taken.
	testmanager.prepareEngines();

	synchronized (this)
		{
		synchronized (MetricStorageService.getModificationLock())
			{
			this.setActiveTest(results, false);
			TestCollectionLiveService liveservice = new TestCollectionLiveService(results);
			liveservice.activate();
			}
		// The test manager is published only after the live service is active, so isTesting()
		// turns true once the definitions exist.
		_test_manager.set (testmanager);
		}
	noticeTestingStateChanged();
	return testmanager;
	}

	/**
	 * Activate the configurable live service and make its test the active one.
	 */
	public
	void switchToConfigurableData()
	{
	setActiveTest(ConfigurableLiveService.activateInstance().getTest(), true);
	}

	private synchronized
	void setActiveTest(final LoadtestResult results, boolean configurableresult)
	{
	synchronized (MetricStorageService.getModificationLock())
		{
		// Listeners from a previous test are detached before new definitions are created.
		if (_mergers != null)
			{
			_mergers.deactivateListeners();
			_mergers = null;
			}
		// Only monitors whose collector is still running get definitions for the new test; the
		// rest leave the list here.
		removeInactiveMonitors();
		for (EngineMonitor monitor : _engine_monitors)
			monitor.createDefinitions (results.getDefinition(), configurableresult);
		results.getMetricSetMap().prepareSets(results.getDefinition());
		// Merging is set up only for a test's own results, at deep merge priority.
		if (!configurableresult)
			_mergers = MergeListener.registerListeners(SaveSchedulingPriority.DEEP_MERGE,
					MetricSetMerger.createMergers(results.getDefinition(), results.getMetricSetMap()));
		}
	}

	public
	List<EngineMonitor> getEngineList()
	{
	// A read-only view, not a copy: it reflects later activations and removals.
	return Collections.unmodifiableList (_engine_monitors);
	}

	/**
	 * Create a snapshot array of the configurations of the managed monitors.
	 */
	public synchronized
	EngineConfiguration[] getActiveConfigurations()
	{
	EngineConfiguration[] configs = new EngineConfiguration[_engine_monitors.size()];
	ListIterator<EngineMonitor> li = _engine_monitors.listIterator();
	while (li.hasNext())
		configs[li.nextIndex()] = li.next().getConfiguration();
	return configs;
	}

	EngineActivationListener getListener() {
		return _config_manager._activation_listener;
	}

	void deactivateTestManager(EngineTestManager testman)
	{
	// Only the current test manager can clear itself; a stale one changes nothing and sends no
	// notice.
	boolean changed = _test_manager.compareAndSet (testman, null);
	if (changed)
		noticeTestingStateChanged();
	}

	private
	void noticeTestingStateChanged()
	{
	_config_manager._cloud_engine_manager.resetUpdaterTasks();
	}

	public
	EngineTestManager getTestManager() {
		return _test_manager.get();
	}

	final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Engine Playback Threads");
	final ThreadGroup _dead_engines = new ThreadGroup(_threads, "Terminated Engine Stoppers");
	final SimpleThreadFactory _thread_factory;
	private final List<EngineMonitor> _engine_monitors = Collections.synchronizedList(new ArrayList<EngineMonitor>());
	private final AtomicReference<EngineTestManager> _test_manager = new AtomicReference<EngineTestManager>();
	private MergerHandler _mergers = null;
	public synchronized boolean hasMonitors() {
		return !_engine_monitors.isEmpty();
	}
    public synchronized int getNumberOfMonitors() {
        return _engine_monitors.size();
    }
    final EngineConfigurationManager _config_manager;

	/**
	 * Disable an engine after a failure: during a test it is killed and scheduled to be stopped,
	 * otherwise it is removed.  The error is stored in the test.
	 */
	public
	void kill(final EngineMonitor monitor, Exception e, String err_txt_key, String test_name, long request_time)
	{
	Debug.log.out("EngineIterator.kill()", e);
	synchronized (this)
		{
		// Drops the live engine reference first, so nothing below reuses the failed connection.
		monitor.reportError(e);
		EngineConfiguration ec = monitor.getConfiguration();
		// Taken before monitor.kill(), which clears the monitor's definitions, so the listener
		// still receives them.
		EngineMetricSetDefinition definition = monitor.getActiveEngineDefinitions();
		if (isTesting())
			{
			if (!_engine_monitors.contains(monitor))
				Debug.log.out("EnginePlaybackManager.kill - asked to kill unmanaged or previously killed engine: "+ec.getEngineName());
			// During a test the monitor stays in the list with a DeadEngine, so it is never
			// reconnected, and a stopper is scheduled for the engine.
			monitor.kill();
			RunawayEngineStopper.scheduleStop(ec, test_name, this);
			}
		else /* deactivation = removal from _engine_monitors list */
			_engine_monitors.remove(monitor);
		ec.destroyProvider();

		EngineActivationListener listener = getListener();
		listener.engineActivationStateChanged(ec);
		listener.engineForcablyDisabled(ec, definition, e);
		}
	// Stored outside the manager's lock, after the listeners have been told.
	EngineError.storeErrorInTest(err_txt_key, monitor.getConfiguration().getEngineName(), e, null, request_time, SaveSchedulingPriority.DEEP_SAVE);
	}

}
