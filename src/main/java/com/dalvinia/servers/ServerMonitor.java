package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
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

/**
 * Model state is guarded by the manager's model modification lock. A sample is kept only if it
 * carries the definition ID currently expected.
 */
public abstract class ServerMonitor {

	protected ServerMonitor(ServerMonitorConfiguration config) {
		if(config == null)
			throw new IllegalArgumentException();
		_configuration = config;
		_manager = config.getManager().getMonitorManager();
	}

	protected String getHostName() {
		return _configuration.getHost();
	}

	/** Creates empty metric definitions for the given set ID and resets the expected sample ID. */
	private void createMetricDefinitions(int id, LiveMetricService service) {
		assert Thread.holdsLock(getModelModificationLock());
		// The expected ID goes back to 0, so samples tagged under earlier definitions are rejected
		// until updateMetricDefinitions supplies the new ID.
		_expected_sample_id.set(0);
		createMetricDefinitions(service, Collections.<MetricDefinition> emptyList(), id, getHostName());
	}

	public ServerMetricDefinition getCurrentDefinitions() {
		return _metric_definitions;
	}

	/** Returns the lock used to ensure that the model does not change while iterating over the metric definition list of this monitor, metric
	 * set list, or any derived lists. */

	public final Object getModelModificationLock() {
		return _manager.getModelModificationLock();
	}

	/** Refreshes the metric definitions of this monitor. */
	protected abstract void updateMetricDefinitions(LiveMetricService service);

	/**
	 * Always returns -1. If the monitor is not enabled, this does nothing. Otherwise it removes
	 * this monitor's sets from both metric set maps and its definitions from the test's server
	 * list.
	 */
	protected int disable() {
		int id = -1;
		synchronized(getModelModificationLock()) {
			if(_metric_definitions == null)
				return id;

			LiveMetricService service = _manager.getActiveService();
			// This must run before _metric_definitions is cleared, because applyMetricSet reads
			// its set ID.
			configureMetricSets(service, false);
			service.getTest().getDefinition().getServerDefinition().getServerMetricDefinitions().remove(_metric_definitions);
			_metric_definitions = null;
		}
		return id;
	}

	/** Resets the internal state of this Monitor to allow a monitoring session to begin. */
	protected void prepareForTest(ServerTestManager manager) {
		_errors_encountered = 0;
	}

	/** Pauses sample collection. */
	protected abstract void pauseSampleCollection(MonitorPauseController pauser);

	/** Resumes sample collection. */
	protected abstract void resumeSampleCollection();

	protected abstract void startTest();

	protected abstract void stopTest();

	protected abstract void saveLastSample(Long sample);

	/**
	 * The caller must hold the model lock. Fresh empty definitions come first, then test state is
	 * reset, then the subclass loads real definitions. Collection is paused only when the test
	 * manager supplies a pause controller; otherwise it is resumed.
	 */
	protected final void initializeTestCollection(int metricset_id, LiveMetricService service, ServerTestManager testmanager) {
		assert Thread.holdsLock(getModelModificationLock());
		MonitorPauseController pauser = null;
		createMetricDefinitions(metricset_id, service);
		if(testmanager != null) {
			prepareForTest(testmanager);
			pauser = testmanager.getPauseController();
		}
		updateMetricDefinitions(service);
		if(pauser != null)
			pauseSampleCollection(pauser);
		else
			resumeSampleCollection();
	}

	/** Returns <code>true</code> if this Monitor is ready to start a test, i.e. the most recently
	 * loaded definitions are the current ones. */
	public boolean isReadyToStartTest() {
		// Becomes true only once updateMetricDefinitions has loaded the definitions now current.
		// Each initializeTestCollection replaces them, so this is false until the next load.
		synchronized(getModelModificationLock()) {
			return (_last_loaded_definitions != null && _last_loaded_definitions == _metric_definitions);
		}
	}

	/**
	 * Invoked by the concrete Monitor to indicate that it has created a sample.
	 * @param sample The sample.
	 * @param sample_definition_id The ID associated with the sample as of the instant it was captured.
	 * @return <code>true</code> if the sample was accepted as valid, <code>false</code> if the sample is rejected.
	 */
	protected boolean receivedSample(ISample sample, int sample_definition_id) {
		// A rejected sample also clears the last error.
		_last_error = null;
		boolean saved;
		synchronized(getModelModificationLock()) {
			// The ID check and the scheduling share the lock, so the definitions cannot change
			// between them. A null sample, a stale ID or a disabled monitor is rejected.
			saved = (sample_definition_id == getExpectedSampleId() && sample != null) && _metric_definitions != null;
			if(saved) {
				MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, _manager.getActiveService().getLiveSetMap().getSet(_metric_definitions.getSetId())));
				// A saved sample ends the run of consecutive errors, so error logging resumes.
				_errors_encountered = 0;
			}
		}

		if(DEBUG_COLLECT_SAMPLE) {
			String verb;
			if(saved)
				verb = "added";
			else
				verb = "rejected";
			com.aldelix.util.Debug.log.out("ServerMonitor(" + getHostName() + "): " + verb + " sample " + sample);
		}

		return saved;
	}

	/** Updates the cached metric definition list. */
	protected boolean updateMetricDefinitions(LiveMetricService service, List<MetricDefinition> definitions, int sample_id) {
		synchronized(getModelModificationLock()) {
			if(_metric_definitions == null) {
				// This means this Monitor hasn't been properly enabled.
				return false;
			}

			// The expected ID is updated even when the definitions are unchanged.
			_expected_sample_id.set(sample_id);

			// No change so nothing to do.
			if(_metric_definitions.getDefinitionList().equals(definitions)) {
				// Marks these definitions as loaded, which makes isReadyToStartTest true.
				_last_loaded_definitions = _metric_definitions;
				return false;
			}
			createMetricDefinitions(service, definitions, _metric_definitions.getSetId(), _metric_definitions.getName());
			_last_loaded_definitions = _metric_definitions;
		}
		if(DEBUG_UPDATE_LIST)
			com.aldelix.util.Debug.log.out("ServerMonitor(" + getHostName() + "): updated definition list - " + definitions);
		return true;
	}

	/**
	 * The caller must hold the model lock. The new definitions replace the old ones at the same
	 * index of the test's server list, keeping the order. Fresh metric sets are then made under
	 * the same set ID and the listener is told.
	 */
	private void createMetricDefinitions(LiveMetricService service, List<MetricDefinition> definitions, int set_id, String name) {
		List<ServerMetricDefinition> servers = service.getTest().getDefinition().getServerDefinition().getServerMetricDefinitions();
		// The index must be taken before _metric_definitions is reassigned below.
		int definition_index = servers.indexOf(_metric_definitions);
		_metric_definitions = new ServerMetricDefinition(set_id, name, _configuration.getServerMonitorType());
		for(MetricDefinition md : definitions)
			_metric_definitions.addDefinition(md);
		if(definition_index >= 0) {
			// Replace the previous definitions in place.
			servers.set(definition_index, _metric_definitions);
		} else {
			// Previous definitions not present in the list, so append.
			servers.add(_metric_definitions);
		}
		configureMetricSets(service, true);
		_manager._event_listener.sampleDefinitionChangeReceived(this);
	}

	/**
	 * Moves to id_received only if the expected ID is still id_at_reset. Returns false if the
	 * definitions changed in between.
	 */
	protected final boolean elapsedTimeBaseReset(int id_at_reset, int id_received) {
		return _expected_sample_id.compareAndSet(id_at_reset, id_received);
	}

	private void configureMetricSets(LiveMetricService service, boolean create) {
		MetricSetMap testmap = service.getTest().getMetricSetMap();
		applyMetricSet(testmap, create);
		MetricSetMap livemap = service.getLiveSetMap();
		// When the live map is the test map, the set is applied only once.
		if(livemap != testmap) {
			applyMetricSet(livemap, create);
		}
	}

	/** Applies the current metric definitions to the specified metric set map. */
	private void applyMetricSet(MetricSetMap map, boolean create) {
		IMetricSet set = null;
		if(create) {
			set = new MetricSet(_metric_definitions);
		}
		map.putSet(_metric_definitions.getSetId(), set);
	}

	/** Returns the ID associated with the definition set that samples must match. References to this ID must be obtained atomically with respect
	 * to the set of data structures contained by {@link #getModelModificationLock()}.
	 */
	protected final int getExpectedSampleId() {
		return _expected_sample_id.get();
	}

	protected void setLastError(String error) {
		_last_error = error;
		if(DEBUG_COLLECT_SAMPLE)
			com.aldelix.util.Debug.log.out("ServerMonitor(" + getHostName() + "): sample collection failed- " + error);
	}

	protected void setLastError(Throwable ex) {
		// The RMI wrapper is dropped so the monitor's own message is shown.
		if(ex instanceof RemoteException && ex.getCause() instanceof PerformanceMonitorException) {
			ex = ex.getCause();
		}

		String err_msg;
		if(ex instanceof PdhException)
			err_msg = ((PdhException) ex).getDisplayMessage();
		else
			err_msg = ex.getLocalizedMessage();
		setLastError(ERROR_PREFIX + ": " + err_msg);
	}

	/** Handles an error during sample collection.
	 * @param ex The exception that occured.
	 * @return <code>true</code> if the Monitor should display the error, false otherwise.
	 */
	protected boolean handleError(Exception ex) {
		setLastError(ex);
		boolean emit;
		synchronized(getModelModificationLock()) {
			// With a limit of 2, the first two consecutive errors are logged and return true. The
			// notice is printed on the second, and later ones return false until a saved sample or
			// prepareForTest resets the count.
			emit = _errors_encountered < MAX_CONSECUTIVE_ERRORS_LOGGED;
			if(emit) {
				if(DEBUG_EXCEPTIONS_VERBOSE) {
					Debug.log.out("ServerMonitor: unable to monitor sample for " + getHostName(), ex);
				} else {
					Debug.log.out("ServerMonitor: unable to monitor sample for " + getHostName() + " - " + ex.getLocalizedMessage());
				}
			}
			// The count keeps growing past the limit, so the notice prints only once per run.
			if(++_errors_encountered == MAX_CONSECUTIVE_ERRORS_LOGGED) {
				Debug.log.out("ServerMonitor: supressing further errors for " + getHostName());
			}
		}
		return emit;
	}

	public String getLastError() {
		return _last_error;
	}

	public ServerMonitorConfiguration getConfiguration() {
		return _configuration;
	}

	public final ServerMonitorType getServerMonitorType() {
		return _configuration.getServerMonitorType();
	}

	private ServerMetricDefinition _last_loaded_definitions = null;

	private volatile String _last_error = null;
	final ServerMonitorConfiguration _configuration;
	protected final ServerMonitorManager _manager;

	/** The definition ID that incoming samples must match. */
	private final AtomicInteger _expected_sample_id = new AtomicInteger();

	/** The number of consecutive errors encountered. */
	private int _errors_encountered = 0;

	protected static final String ERROR_PREFIX = TextFactory.getText("ServerMonitor.error_prefix");

	/** The number of consecutive errors that are logged prior to suppressing further logging. */
	static final int MAX_CONSECUTIVE_ERRORS_LOGGED = 2;
	static final int SET_ID_UNSPECIFIED = -1;

	public static boolean DEBUG_COLLECT_SAMPLE = com.aldelix.util.DebugProperties.getDebugState("ServerMonitor.collectSample");
	public static boolean DEBUG_UPDATE_LIST = com.aldelix.util.DebugProperties.getDebugState("ServerMonitor.updateDefinitionList");
	public static boolean DEBUG_EXCEPTIONS_VERBOSE = com.aldelix.util.DebugProperties.getDebugState("ServerMonitor.verboseExceptions");

	private ServerMetricDefinition _metric_definitions;
}
