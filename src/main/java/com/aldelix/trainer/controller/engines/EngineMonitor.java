package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.GroupParkPoint;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * A simple container of information about the health and recent statistics of a single engine.  There is
 * one Monitor per {@link EngineConfiguration}.
 */
public final
class EngineMonitor
implements EngineAccessor
{
	/**
	 * Package private.
	 */
	EngineMonitor(EngineConfiguration config)
	{
		// Rejected at once, since the manager and the live collector below are both taken from the
		// configuration.
		if (config == null) throw new IllegalArgumentException();
		_configuration = config;
		_manager = _configuration.getConfigurationManager().getPlaybackManager();
		_live_collector = new LiveDataCollector(this, _manager._thread_factory);
	}

	/**
	 * Returns the exported object for data collection, creating it as required.
	 */
	@Override
	public synchronized iPlaybackEngine getEngine()
	throws RemoteException, NotBoundException
	{
	if (_engine == null)
		{
		/* the error count is reset by a successful ping, not by a new connection */
		_engine = _configuration.connectToEngine();
		}
	return _engine;
	}

	/**
	 * Called whenever an interface to the engine appears lost, so the next call
	 * to {@link #getEngine()} connects again.  A dead engine is kept.
	 */
	synchronized
	void resetLiveEngineReference()
	{
	// A DeadEngine stays in place, so getEngine() keeps returning it instead of connecting to a
	// killed engine again.
	if (_engine instanceof DeadEngine) return;
	_engine = null;
	}

	/**
	 * Tell the collector to prepare to handle a potential change
	 * in configuration information, such as metrics, using the provided
	 * {@link GroupParkPoint}.
	 */
	void awaitServiceChange(GroupParkPoint park)
	{
	_live_collector.prepareForServiceChange(park);
	}

	/**
	 * Drop the current engine reference after an error.  Returns {@code true}
	 * while the error count is within {@link #ERROR_LOGGING_LIMIT}.
	 */
	synchronized
	boolean reportError(Throwable e)
	{
	resetLiveEngineReference();
	return ++_errors <= ERROR_LOGGING_LIMIT;
	}

	/**
	 * Determine if the engine is idle and ready to accept a command.
	 * @throws EngineValidationException if the engine is not ready.
	 */
	public
	void validateForCommand()
	throws Exception
	{
	iPlaybackEngine engine = getEngine();
	try
		{
		validateForCommand(engine);
		}
	catch (RemoteException re)
		{
		reportError(re);
		throw re;
		}
	}

	public static
	void validateForCommand(iPlaybackEngine engine)
	throws Exception
	{
	EngineStatus status = engine.getStatus();
	// Any status but IDLE fails, including OFFLINE and RUNTIME_ERROR.
	if (status != EngineStatus.IDLE)
		EngineValidationException.fail("notready", new Object[]{status});
	}

	/**
	 * Determine if a test run could begin: the engine version must match and the engine must be ready.
	 * @throws EngineValidationException if for any reason the test cannot be run.
	 */
	public
	void validateForPlayback()
	throws Exception
	{
	try {
		Version vExpected = Version.fromFixedPrecisionInteger(SystemProperties.getVersion());
		Version vFound = loadVersion();
		// The found version is recorded on the configuration before the check, so it is kept even
		// when validation fails.
		_configuration.setVersion(vFound);
		// Only the major and minor numbers must match, and the system properties can allow the
		// check to be bypassed.
		if (!vExpected.matchesMajorMinor(vFound) && !SystemProperties.getInstance().mayBypassEngineVersionCheck())
			EngineValidationException.fail("wrongversion", new String[]{vFound.toString(), vExpected.toString()});
		}
	catch (RemoteException re)
		{
		reportError(re);
		throw re;
		}
	// Runs after the version check and outside the try, because validateForCommand() reports its
	// own RemoteException.
	validateForCommand();
	}

	private
	Version loadVersion()
	throws RemoteException, NotBoundException
	{
	return new Version(AgentApplication.getVersion(_configuration.getApplicationControl()));
	}

	EnginePlaybackManager getManager()
	{
	return _manager;
	}

	/**
	 * Returns the engine definitions last created for this monitor, or {@code null}
	 * if none exist or the monitor has been destroyed.
	 */
	public
	EngineMetricSetDefinition getActiveEngineDefinitions()
	{
	// Read under the modification lock so callers see the value written by create, replace or
	// destroy.
	synchronized (MetricStorageService.getModificationLock())
		{
		return _definitions;
		}
	}

	/**
	 * Create the definition for this engine and add it to the given test definition.
	 */
	private
	EngineMetricSetDefinition getEngineDefinition(LoadtestResultDefinition parent)
	{
	AllEnginesMetricDefinition engines = parent.getEngineDefinition();
	// Each call takes the next set ID from the test definition, so calling it again adds a new,
	// separate set.
	EngineMetricSetDefinition enginedef = new EngineMetricSetDefinition(parent.getNextSetID(), _configuration.getEngineName());
	EngineMetricAccumulator.initializePreferredDefinitions(enginedef);
	engines.addEngineDefinition(enginedef);
	return enginedef;
	}

	/**
	 * Create definitions and start the live collector.  Only called from within {@link EnginePlaybackManager}.
	 */
	void createDefinitions(LoadtestResultDefinition testdef, boolean isconfigurable)
	{
	synchronized (MetricStorageService.getModificationLock())
		{
		_definitions = getEngineDefinition(testdef);
		// Only a non-configurable test gets a copy of the test's summary definition in this
		// engine's set.
		if (!isconfigurable)
			_definitions.cloneSummaryDefinition(testdef);
		// The collector is started only after _definitions has been set.
		_live_collector.start();
		}
	}

	public final EngineConfiguration getConfiguration() {
		return _configuration;
	}

	/**
	 * Discard this monitor's definitions from the active live service and
	 * stop the live collector.
	 */
	protected
	void destroy()
	{
	synchronized (MetricStorageService.getModificationLock())
		{
		LiveMetricService service = LiveMetricService.getActiveInstance();
		if (_definitions != null)
			{
			// A configurable service drops the definitions; a test collection service keeps them
			// in the test and only applies a sample limit of 0 to them recursively.
			if (service instanceof ConfigurableLiveService)
				destroyDefinitions((ConfigurableLiveService)service);
			else if (service instanceof TestCollectionLiveService)
				((TestCollectionLiveService)service).applySampleLimitRecursive(_definitions, 0);
			}
		// Cleared even when no live service matched, so getActiveEngineDefinitions() returns null
		// after destroy.
		_definitions = null;
		_live_collector.stop();
		}
	}

	private
	void destroyDefinitions(ConfigurableLiveService service)
	{
	service.getTest().getDefinition().getEngineDefinition().removeEngineDefinition(_definitions);
	service.getLiveSetMap().removeSets(_definitions);
	}

	/**
	 * Replace the current definitions with {@code replacement} if {@code existing} is the current one
	 * and the monitor is active.  Returns {@code false} if nothing was replaced.
	 */
	boolean replaceDefinitions(ConfigurableLiveService service, EngineMetricSetDefinition existing, EngineMetricSetDefinition replacement)
	{
	synchronized (MetricStorageService.getModificationLock())
		{
		// Order of checks: a replacement that is already current does nothing, a request naming a
		// definition that is no longer current is stale, and a stopped monitor takes no new
		// definitions.
		if (replacement == _definitions) return false;
		if (existing != _definitions) return false;
		if (!isActive()) return false;
		// The old definitions leave the engine list and the live set map while _definitions still
		// points at them.
		destroyDefinitions(service);
		_definitions = replacement;
		AllEnginesMetricDefinition engines = service.getTest().getDefinition().getEngineDefinition();
		// Keeps the replacement from being listed twice if it is already in the test's engine
		// list.
		if (!engines.getEngineList().contains(_definitions))
			engines.addEngineDefinition(_definitions);
		}
	return true;
	}

	/**
	 * Since an engine can no longer be connected to, a blanket method that
	 * removes all records of it.
	 */
	void kill()
	{
	destroy();
	// From here getEngine() returns this DeadEngine and never reconnects, since
	// resetLiveEngineReference() leaves it in place.
	synchronized (this) { _engine = new DeadEngine(); }
	}

	/**
	 * Return {@code true} while the live collector is running.
	 */
	public boolean isActive()
	{
	return _live_collector.isRunning();
	}

	/**
	 * Return the last measured round trip time in nanoseconds, or -1 if the last ping failed.
	 */
	public
	long getPingNanos() {
		return _actual_ping;
	}

	/**
	 * Measure the round trip time of a status request to the engine.
	 * @return the time in nanoseconds, or -1 on failure
	 */
	public
	long ping()
	{
	long new_ping = System.nanoTime();
	try
		{
		iPlaybackEngine engine = getEngine();
		engine.getStatus();
		// Timing restarts here, so the round trip leaves out the first status call, which may also
		// have to open the connection.
		new_ping = System.nanoTime();
		engine.getStatus();
		_actual_ping = System.nanoTime() - new_ping;
		synchronized (this) { _errors = 0; }
		}
	catch (Exception e) {
		// Any failure, including a failed connect, records -1 and drops the engine reference so
		// the next call connects again.
		_actual_ping = -1;
		reportError(e);
		}
	return _actual_ping;
	}

	private EngineMetricSetDefinition _definitions;
	/**
	 * Null means not connected; getEngine() connects on demand under this object's lock.
	 */
	private iPlaybackEngine _engine = null;
	private final LiveDataCollector _live_collector;
	private final EngineConfiguration _configuration;
	final EnginePlaybackManager _manager;
	private int _errors = 0;
	private final static int ERROR_LOGGING_LIMIT = 4;
	/**
	 * Volatile because getPingNanos() reads it without the monitor's lock; -1 until a ping
	 * succeeds.
	 */
	private volatile long _actual_ping = -1;

}
