/*
 * Base for per-server sample collectors. Each keeps a ServerMetricDefinition registered in the
 * active test's server definition list, with matching MetricSets under its set id in both the test
 * and live set maps. initializeTestCollection runs with the model modification lock held. It
 * builds an empty definition, lets the subclass fill it through updateMetricDefinitions, then
 * pauses or resumes collection. A sample is scheduled for live saving only when its id matches the
 * expected sample id and a definition exists. disable unregisters the definition and clears its
 * sets. Errors are kept for display and logged only up to a limit of consecutive failures.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PdhException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ServerMonitor {

protected ServerMonitor(final ServerMonitorConfiguration configuration) {
	if (configuration == null) {
		throw (new IllegalArgumentException());
	}
	this._configuration = configuration;
	this._manager = configuration.getManager().getMonitorManager();
}

protected String getHostName() {
	return (this._configuration.getHost());
}

/**
 * Resets the expected sample id to 0, so samples tagged with an older id are rejected until
 * updateMetricDefinitions installs a new id.
 */
private void createMetricDefinitions(final int set_id, 
	final LiveMetricService live_service) {
	assert Thread.holdsLock(getModelModificationLock());
	this._expected_sample_id.set(0);
	createMetricDefinitions(live_service, Collections.<MetricDefinition>emptyList(), 
		set_id, getHostName());
}

abstract protected void updateMetricDefinitions(LiveMetricService live_service);

public ServerMetricDefinition getCurrentDefinitions() {
	return (this._metric_definitions);
}

public final Object getModelModificationLock() {
	return (this._manager.getModelModificationLock());
}

/**
 * Returns -1 on both paths.
 */
protected int disable() {
	int	set_id = -1;
	synchronized(getModelModificationLock()) {
		if (this._metric_definitions == null) {
			return (set_id);
		}
		final LiveMetricService	live_service = this._manager.
			getActiveService();
		// Runs before the field is nulled, because configureMetricSets reads the set id from
		// _metric_definitions and stores null sets under it.
		configureMetricSets(live_service, false);
		live_service.getTest().getDefinition().getServerDefinition().
			getServerMetricDefinitions().remove(this._metric_definitions);
		this._metric_definitions = null;
		return (set_id);
	}
}

protected void prepareForTest(final ServerTestManager manager) {
	this._errors_encountered = 0;
}

protected abstract void pauseSampleCollection(MonitorPauseController controller);
protected abstract void resumeSampleCollection();

protected abstract void startTest();
protected abstract void stopTest();
protected abstract void saveLastSample(Long time_ms);

protected final void initializeTestCollection(final int set_id,
	final LiveMetricService live_service, final ServerTestManager test_manager) {
	assert Thread.holdsLock(getModelModificationLock());

	MonitorPauseController	pause_controller = null;

	// Order: build the empty definition, reset the error count through prepareForTest, let the
	// subclass load its definitions, then pause or resume.
	createMetricDefinitions(set_id, live_service);
	if (test_manager != null) {
		prepareForTest(test_manager);
		pause_controller = test_manager.getPauseController();
	}
	updateMetricDefinitions(live_service);
	if (pause_controller != null) {
		pauseSampleCollection(pause_controller);
	} else {
		resumeSampleCollection();
	}
}

/**
 * Not ready after a fresh definition is built until the subclass loads its list through
 * updateMetricDefinitions, which sets _last_loaded_definitions to the same object.
 */
public boolean isReadyToStartTest() {
	synchronized (getModelModificationLock()) {
		return ((this._last_loaded_definitions != null) &&
			(this._last_loaded_definitions == this._metric_definitions));
	}
}

/**
 * The last error is cleared even for a rejected sample. Example: expected id 3 and a sample with
 * id 2 is not saved and leaves the error count unchanged.
 */
protected boolean receivedSample(final Sample sample, final int sample_id) {
	this._last_error = null;
	final boolean	success;
	synchronized (getModelModificationLock()) {
		success = ((sample_id == getExpectedSampleId()) && (sample != null) &&
			(this._metric_definitions != null));
		if (success) {
			MetricStorageService.schedule(new SampleSaveEvent(
				SaveSchedulingPriority.LIVE_SAVE, sample, 
				this._manager.getActiveService().getLiveSetMap().
				getSet(this._metric_definitions.getSetId())));
			this._errors_encountered = 0;
		}
	}
	if (DEBUG_COLLECT_SAMPLE) {
		Debug.log.out("ServerMonitor(" + getHostName() + "): " + 
			(success ? "added" : "rejected") + " sample " + sample);
	}
	return (success);
}

/**
 * Returns false without touching the id when disabled. Otherwise it stores the new expected id
 * even when the list is unchanged; an equal list only marks the current definition loaded and
 * returns false. A different list replaces the definition, keeps the set id and name, and returns
 * true.
 */
protected boolean updateMetricDefinitions(final LiveMetricService liveService,
	final List<MetricDefinition> definitions, final int expected_sample_id) {
	synchronized(getModelModificationLock()) {
		if (this._metric_definitions == null) {
			return (false);
		}
		this._expected_sample_id.set(expected_sample_id);
		if (this._metric_definitions.getDefinitionList().equals(definitions)) {
			this._last_loaded_definitions = this._metric_definitions;
			return (false);
		}
		createMetricDefinitions(liveService, definitions, 
			this._metric_definitions.getSetId(), this._metric_definitions.getName());
		this._last_loaded_definitions = this._metric_definitions;
	}

	if (DEBUG_UPDATE_LIST) {
		Debug.log.out("ServerMonitor(" + getHostName() + "): updated definition " +
			"list - " + definitions);
	}    
	return (true);
}

private void createMetricDefinitions(final LiveMetricService live_service, 
	final List<MetricDefinition> definitions, final int set_id, final String host_name) {
	final List<ServerMetricDefinition>	server_definitions = live_service.getTest().
		getDefinition().getServerDefinition().getServerMetricDefinitions();
	// The index is taken before the field is reassigned, because the new object would not be found
	// in the list.
	final int	def_index = server_definitions.indexOf(this._metric_definitions);
	this._metric_definitions = new ServerMetricDefinition(set_id, host_name, 
		this._configuration.getServerMonitorType());

	for (final MetricDefinition definition : definitions) {
		this._metric_definitions.addDefinition(definition);
	}
	if (def_index >= 0) {
		// Replace the previous definition at its existing position
		server_definitions.set(def_index, this._metric_definitions);
	} else {
		server_definitions.add(this._metric_definitions);
	}
	// New sets replace the old ones under the same set id, and then the listener is told the
	// definition changed, still under the caller's lock.
	configureMetricSets(live_service, true);
	this._manager._event_listener.sampleDefinitionChangeReceived(this);
}

/**
 * Compare-and-set lets only a caller that saw old_value change it. With expected 5, the call (5,
 * 0) succeeds, and a repeat of (5, 0) fails because the value is now 0.
 */
protected final boolean elapsedTimeBaseReset(final int old_value, final int new_value) {
	return (this._expected_sample_id.compareAndSet(old_value, new_value));
}

private void configureMetricSets(final LiveMetricService live_service,
	final boolean create) {
	final MetricSetMap	set_map = live_service.getTest().getMetricSetMap();
	applyMetricSet(set_map, create);
	final MetricSetMap	live_set_map = live_service.getLiveSetMap();
	// When the live map is the same object as the test map, the set is applied only once.
	if (live_set_map != set_map) {
		applyMetricSet(live_set_map, create);
	}
}

private void applyMetricSet(final MetricSetMap set_map, final boolean create) {
	MetricSet	set = null;
	// When create is false the set stays null, so putSet clears the entry for this set id.
	if (create) {
		set = new MetricSet(this._metric_definitions);
	}
	set_map.putSet(this._metric_definitions.getSetId(), set);
}

protected final int getExpectedSampleId() {
	return (this._expected_sample_id.get());
}

protected void setLastError(final String msg) {
	this._last_error = msg;
	if (DEBUG_COLLECT_SAMPLE) {
		Debug.log.out("ServerMonitor(" + getHostName() + "): sample collection failed- " +
			msg);
	}
}

protected void setLastError(Throwable th) {
	// A RemoteException that wraps a PerformanceMonitorException is unwrapped, so the message
	// comes from the monitor exception; a PdhException supplies its display message instead.
	if ((th instanceof RemoteException) && (th.getCause() instanceof PerformanceMonitorException)) {
		th = th.getCause();
	}
	String	msg = (th instanceof PdhException) ? ((PdhException) th).getDisplayMessage():th.getLocalizedMessage();
	setLastError(ERROR_PREFIX + ": " + msg);
}

/**
 * With the limit of 2, the first two consecutive errors are logged and the second also logs the
 * suppression notice. The third onward returns false, while the counter keeps rising until a
 * sample or prepareForTest resets it.
 */
protected boolean handleError(final Exception e) {
	setLastError(e);
	final boolean	need_to_log;
	synchronized (getModelModificationLock()) {
		need_to_log = (this._errors_encountered < MAX_CONSECUTIVE_ERRORS_LOGGED);
		if (need_to_log) {
			if (DEBUG_EXCEPTIONS_VERBOSE) {
				Debug.log.out("ServerMonitor: unable to monitor sample for " +
					getHostName(), e);
			} else {
				Debug.log.out("ServerMonitor: unable to monitor sample for " +
					getHostName() + " - " + e.getLocalizedMessage());
			}
		}
		this._errors_encountered++;
		if (this._errors_encountered == MAX_CONSECUTIVE_ERRORS_LOGGED) {
			Debug.log.out("ServerMonitor: supressing further errors for " +
				getHostName());
		}
	}
	return (need_to_log);
}

public String getLastError() {
	return (this._last_error);
}

public ServerMonitorConfiguration getConfiguration() {
	return (this._configuration);
}

public final ServerMonitorType getServerMonitorType() {
	return (this._configuration.getServerMonitorType());
}

/**
 * Null before initialization and after disable; receivedSample and updateMetricDefinitions check
 * this.
 */
private ServerMetricDefinition		_metric_definitions;
private ServerMetricDefinition _last_loaded_definitions = null;
private volatile String			_last_error = null;
final ServerMonitorConfiguration	_configuration;
protected final ServerMonitorManager _manager;
/**
 * Atomic so elapsedTimeBaseReset can compare-and-set it and getExpectedSampleId can read it
 * without the model lock.
 */
private final AtomicInteger	_expected_sample_id = new AtomicInteger();
/**
 * Read and written under the model modification lock in handleError and receivedSample.
 */
private int	_errors_encountered = 0;
protected static final String	ERROR_PREFIX = TextFactory.getText("ServerMonitor.error_prefix");

static final int	MAX_CONSECUTIVE_ERRORS_LOGGED = 2;
static final int	SET_ID_UNSPECIFIED = -1;
	
/**
 * These flags are non-final statics read from DebugProperties once, when the class is initialized.
 */
public static boolean	DEBUG_COLLECT_SAMPLE = DebugProperties.
	getDebugState("ServerMonitor.collectSample");
public static boolean	DEBUG_UPDATE_LIST = DebugProperties.
	getDebugState("ServerMonitor.updateDefinitionList");
public static boolean	DEBUG_EXCEPTIONS_VERBOSE = DebugProperties.
	getDebugState("ServerMonitor.verboseExceptions");
}
