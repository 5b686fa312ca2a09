/*
 * Tracks one server's metric definitions in the running test's model and in the test and live
 * metric set maps, and accepts only samples tagged with the sample id the monitor currently
 * expects. initializeTestCollection publishes an empty definition set and resets the expected id
 * to 0. The subclass then reports its real definitions through updateMetricDefinitions(service,
 * list, id), which rebuilds the set when the list differs and stores the new expected id.
 * receivedSample queues matching samples for saving, and disable removes everything from the
 * model. Definition state is guarded by the manager's model modification lock, while the expected
 * id is atomic so elapsedTimeBaseReset can compare-and-set it.
 */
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

public abstract class ServerMonitor
{
	/**
	 * A null configuration is rejected, and the monitor manager is captured once, so the lock and
	 * the active service always come from the same manager.
	 */
	protected ServerMonitor(ServerMonitorConfiguration config)
	{
		if(config==null)
			{ throw new IllegalArgumentException(); }
		_configuration = config;
		_manager = config.getManager().getMonitorManager();
	}
	protected String getHostName()
	{
		return _configuration.getHost();
	}
	/**
	 * The caller must hold the model lock. Resetting the expected id to 0 makes samples tagged
	 * with the previous id fail the check in receivedSample until the subclass reports its
	 * definitions.
	 */
	private void createMetricDefinitions(int id, LiveMetricService service)
	{
		assert(Thread.holdsLock(getModelModificationLock()));
		_expected_sample_id.set(0);
		createMetricDefinitions(service, Collections.<MetricDefinition>emptyList(), id, getHostName());
	}
	public ServerMetricDefinition getCurrentDefinitions()
	{
		return _metric_definitions;
	}
	public final Object getModelModificationLock()
	{
		return _manager.getModelModificationLock();
	}
	protected abstract void updateMetricDefinitions(LiveMetricService service);
	/**
	 * The return value is SET_ID_UNSPECIFIED (-1) on every path, including when the monitor is
	 * already disabled.
	 */
	protected int disable()
	{
		final int id = SET_ID_UNSPECIFIED;
		synchronized(getModelModificationLock())
		{
			if(_metric_definitions==null)
				{ return id; }
			LiveMetricService service = _manager.getActiveService();
			// This must run before the field is cleared, because applyMetricSet reads the set id
			// from _metric_definitions; with create false it stores null under that id in both
			// maps.
			configureMetricSets(service, false);
			service.getTest().getDefinition().getServerDefinition().getServerMetricDefinitions().remove(_metric_definitions);
			_metric_definitions = null;
		}
		return id;
	}
	protected void prepareForTest(ServerTestManager manager)
	{
		_errors_encountered = 0;
	}
	protected abstract void pauseSampleCollection(final MonitorPauseController controller);
	protected abstract void resumeSampleCollection();
	protected abstract void startTest();
	protected abstract void stopTest();
	protected abstract void saveLastSample(Long sample_request_id);
	/**
	 * The caller must hold the model lock. The order matters: fresh empty definitions come first,
	 * the error count is reset, and the subclass then loads its real definitions. Only after that
	 * is collection paused or resumed. With a null testmanager, collection resumes at once.
	 */
	protected final void initializeTestCollection(int metricset_id, LiveMetricService service, ServerTestManager testmanager)
	{
		assert(Thread.holdsLock(getModelModificationLock()));
		MonitorPauseController pauser = null;
		createMetricDefinitions(metricset_id, service);
		if(testmanager != null)
		{
			prepareForTest(testmanager);
			pauser = testmanager.getPauseController();
		}
		updateMetricDefinitions(service);
		if(pauser != null)
			{ pauseSampleCollection(pauser); }
		else
			{ resumeSampleCollection(); }
	}
	public boolean isReadyToStartTest()
	{
		synchronized(getModelModificationLock())
		{
			// This is an identity comparison. createMetricDefinitions always builds a new object,
			// so this stays false until updateMetricDefinitions has recorded the current object.
			return _last_loaded_definitions != null && _last_loaded_definitions == _metric_definitions;
		}
	}
	protected boolean receivedSample(final ISample sample, final int sample_definition_id)
	{
		// The last error is cleared for every sample, even one that is then rejected.
		_last_error = null;
		boolean saved;
		synchronized(getModelModificationLock())
		{
			// Example: with expected id 3, a sample tagged 2 from before a definition change is
			// rejected, as is any sample that arrives after disable has cleared the definitions.
			saved = (sample_definition_id == getExpectedSampleId() && sample != null && _metric_definitions != null);
			if(saved)
			{
				MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, _manager.getActiveService().getLiveSetMap().getSet(_metric_definitions.getSetId())));
				_errors_encountered = 0;
			}
		}
		if(DEBUG_COLLECT_SAMPLE)
		{
			String verb;
			if(saved)
				{ verb = "added"; }
			else
				{ verb = "rejected"; }
			Debug.log.out(
				"ServerMonitor("+getHostName()+"): "+verb+" sample "+sample);
		}
		return saved;
	}
	/**
	 * Returns false when the monitor is disabled or when the list equals the current one. In the
	 * unchanged case the expected id is still stored and the monitor is marked ready. A changed
	 * list rebuilds the definitions under the same set id and name.
	 */
	protected boolean updateMetricDefinitions(final LiveMetricService service, final List<MetricDefinition> definitions, int sample_id)
	{
		synchronized(getModelModificationLock())
		{
			if(_metric_definitions==null)
				{ return false; }
			_expected_sample_id.set(sample_id);
			if(_metric_definitions.getDefinitionList().equals(definitions))
			{
				_last_loaded_definitions = _metric_definitions;
				return false;
			}
			createMetricDefinitions(service, definitions, _metric_definitions.getSetId(), _metric_definitions.getName());
			_last_loaded_definitions = _metric_definitions;
		}
		if(DEBUG_UPDATE_LIST)
		{
			Debug.log.out(
				"ServerMonitor("+getHostName()+"): updated definition list - "+definitions);
		}
		return true;
	}
	private void createMetricDefinitions(final LiveMetricService service, final List<MetricDefinition> definitions, int set_id, String name)
	{
		List<ServerMetricDefinition> servers = service.getTest().getDefinition().getServerDefinition().getServerMetricDefinitions();
		// The old position must be read before the field is replaced, so a re-registered server
		// keeps its slot in the test's list. A server that is not yet registered is appended
		// instead.
		int definition_index = servers.indexOf(_metric_definitions);
		_metric_definitions = new ServerMetricDefinition(set_id, name, _configuration.getServerMonitorType());
		for(MetricDefinition md: definitions)
			{ _metric_definitions.addDefinition(md); }
		if(definition_index >= 0)
			{ servers.set(definition_index, _metric_definitions); }
		else
			{ servers.add(_metric_definitions); }
		configureMetricSets(service, true);
		// Listeners are notified while the model lock is still held.
		_manager._event_listener.sampleDefinitionChangeReceived(this);
	}
	protected final boolean elapsedTimeBaseReset(int id_at_reset, int id_received)
	{
		// Example: a reset recorded at id 5 followed by receipt of id 6 moves the expected id to
		// 6. If a definition update has already changed it, nothing is written and the result is
		// false.
		return _expected_sample_id.compareAndSet(id_at_reset, id_received);
	}
	private void configureMetricSets(final LiveMetricService service, final boolean create)
	{
		MetricSetMap testmap = service.getTest().getMetricSetMap();
		applyMetricSet(testmap, create);
		MetricSetMap livemap = service.getLiveSetMap();
		// When the live map and the test map are the same object, the set is stored only once.
		if(livemap != testmap)
			{ applyMetricSet(livemap, create); }
	}
	private void applyMetricSet(MetricSetMap map, boolean create)
	{
		IMetricSet set = null;
		if(create)
			{ set = new MetricSet(_metric_definitions); }
		map.putSet(_metric_definitions.getSetId(), set);
	}
	protected final int getExpectedSampleId()
	{
		return _expected_sample_id.get();
	}
	protected void setLastError(String error)
	{
		_last_error = error;
		if(DEBUG_COLLECT_SAMPLE)
		{
			Debug.log.out(
				"ServerMonitor("+getHostName()+"): sample collection failed- "+error);
		}
	}
	protected void setLastError(Throwable ex)
	{
		// A remote exception that wraps a monitor failure is unwrapped, so the message shown comes
		// from the monitor error.
		if(ex instanceof RemoteException && ex.getCause() instanceof PerformanceMonitorException)
			{ ex = ex.getCause(); }
		String err_msg;
		if(ex instanceof PdhException)
		{
			err_msg = ((PdhException)ex).getDisplayMessage();
		}
		else
		{
			err_msg = ex.getLocalizedMessage();
		}
		// The stored text is the localized prefix, then ": ", then the message.
		setLastError(ERROR_PREFIX + ": " + err_msg);
	}
	/** Handles an error while retrieving a sample.
	 * 
	 * @param ex - Exception that occurred while retrieving the sample.
	 * @return True if the error should be logged, false if logging has stopped.
	 */
	protected boolean handleError(final Exception ex)
	{
		setLastError(ex);
		boolean emit;
		synchronized(getModelModificationLock())
		{
			// With the limit of 2, the first two consecutive errors are logged, and the second
			// also logs a suppression notice. Later errors return false until a saved sample or
			// prepareForTest resets the count to 0.
			emit = (_errors_encountered < MAX_CONSECUTIVE_ERRORS_LOGGED);
			if(emit)
			{
				if(DEBUG_EXCEPTIONS_VERBOSE)
					{ Debug.log.out("ServerMonitor: unable to monitor sample for "+getHostName(), ex); }
				else
					{ Debug.log.out("ServerMonitor: unable to monitor sample for "+getHostName()+" - "+ex.getLocalizedMessage()); }
			}
			if(++_errors_encountered == MAX_CONSECUTIVE_ERRORS_LOGGED)
				{ Debug.log.out("ServerMonitor: supressing further errors for "+getHostName()); }
		}
		return emit;
	}
	public String getLastError()
	{
		return _last_error;
	}
	public ServerMonitorConfiguration getConfiguration()
	{
		return _configuration;
	}
	public final ServerMonitorType getServerMonitorType()
	{
		return _configuration.getServerMonitorType();
	}
	/**
	 * This is null while the monitor is disabled, and it is replaced with a new object whenever
	 * the definitions are rebuilt.
	 */
	private ServerMetricDefinition _metric_definitions;
	// Set to the definitions most recently loaded by updateMetricDefinitions.
	// It should be equal to _metric_definitions after updating servers.
	// If not, it means the monitor is not ready to begin a test.
	private ServerMetricDefinition _last_loaded_definitions = null;
	/**
	 * The field is volatile because getLastError reads it without taking the model lock.
	 */
	private volatile String _last_error = null;
	final ServerMonitorConfiguration _configuration;
	protected final ServerMonitorManager _manager;
	/**
	 * The id is atomic so that elapsedTimeBaseReset can compare-and-set it without the model lock.
	 */
	private final AtomicInteger _expected_sample_id = new AtomicInteger();
	private int _errors_encountered = 0;
	protected static final String ERROR_PREFIX = TextFactory.getText("ServerMonitor.error_prefix");
	static final int MAX_CONSECUTIVE_ERRORS_LOGGED = 2;
	static final int SET_ID_UNSPECIFIED = -1;
	static public boolean DEBUG_COLLECT_SAMPLE = DebugProperties.getDebugState("ServerMonitor.collectSample");
	static public boolean DEBUG_UPDATE_LIST = DebugProperties.getDebugState("ServerMonitor.updateDefinitionList");
	static public boolean DEBUG_EXCEPTIONS_VERBOSE = DebugProperties.getDebugState("ServerMonitor.verboseExceptions");
}
