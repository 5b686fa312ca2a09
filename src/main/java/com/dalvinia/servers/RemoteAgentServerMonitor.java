package com.dalvinia.servers;

import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.util.Debug;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Monitors a server through the server-monitor agent running on it. A transporter thread asks
 * the agent for each live sample over RMI; during a test, a second thread collects the test
 * samples the agent gathers and saves them into the test result.
 */
class RemoteAgentServerMonitor extends ServerMonitor
{
	/**
	 * A step the sample transporter runs between two samples, such as blocking until a test
	 * starts.
	 */
	interface SampleTransporterCommand
	{
		void execute() throws Exception;
	}

	RemoteAgentServerMonitor(RemoteAgentServerMonitorConfiguration config)
	{
		super(config);
		_agent_config = config;
	}

	/**
	 * Checks that a server-monitor agent answers at the configured address and records the
	 * version of its application; an agent too old to report it ("0") is recorded without one.
	 */
	static void validateApplication(RemoteAgentServerMonitorConfiguration config)
	throws RemoteException, NotBoundException
	{
		ServerMonitorAgent.getMonitorAgent(config).getConfiguration();
		String version = AgentApplication.getVersion(ServerMonitorAgent.getAgentControl(config));
		if (version.startsWith(EngineVersion.VERSION_PREFIX))
			version = version.substring(EngineVersion.VERSION_PREFIX.length());
		try {
			config.setVersion(EngineVersion.createFromPluginVersion(version));
		} catch (IllegalArgumentException unparseable) {
			Debug.log.out("RemoteAgentServerMonitor - agent " + config.getHost() + " reports no usable version: " + version);
			config.setVersion(null);
		}
	}

	/** @return the agent, or null if there is no connection to it yet */
	IServerMonitorAgent peekAgent()
	{
		return _agent;
	}

	private IServerMonitorAgent connect() throws RemoteException, NotBoundException
	{
		IServerMonitorAgent agent = _agent;
		if (agent == null)
			_agent = agent = ServerMonitorAgent.getMonitorAgent(_agent_config);
		return agent;
	}

	/** Loads the counters the agent samples as this monitor's metric definitions. */
	@Override
	protected void updateMetricDefinitions(LiveMetricService service)
	{
		try {
			final MonitorConfiguration config = connect().getConfiguration();
			updateMetricDefinitions(service, config.getDefinitions().getDefinitionList(), config.getSampleId());
		} catch (Exception ex) {
			_agent = null;
			handleError(ex);
		}
	}

	/** Stops the transporter before the base class drops the metric definitions. */
	@Override
	protected int disable()
	{
		pauseSampleCollection(null);
		return super.disable();
	}

	@Override
	protected void prepareForTest(ServerTestManager manager)
	{
		super.prepareForTest(manager);
		_test_manager = manager;
		final LoadtestResult result = manager.getTestResult();
		try {
			final Duration period = result.getLoadProfile().getSamplePeriodDuration();
			final int set_id;
			synchronized (getModelModificationLock()) {
				set_id = getCurrentDefinitions().getSetId();
			}
			connect().prepareForTest(result.getName(), result.getTestId(), set_id, period);
		} catch (Exception ex) {
			_agent = null;
			handleError(ex);
		}
	}

	/**
	 * Stops the live transporter; with a pauser, the transporter instead runs it and so blocks
	 * until the test is started.
	 */
	@Override
	protected void pauseSampleCollection(MonitorPauseController pauser)
	{
		synchronized (this) {
			if (pauser != null) {
				_command = pauser;
				startTransporter();
			} else {
				_transporter = null;
				notifyAll();
			}
		}
	}

	@Override
	protected synchronized void resumeSampleCollection()
	{
		_command = null;
		startTransporter();
	}

	private synchronized void startTransporter()
	{
		if (_transporter != null)
			return;
		_transporter = new Thread(_manager.getThreadGroup(), new LiveSampleTransporter(), "Server sample transporter " + getHostName());
		_transporter.setDaemon(true);
		_transporter.start();
	}

	/**
	 * Starts the test on the agent at the start time of the test, then collects the test samples
	 * it sends until the test is stopped.
	 */
	@Override
	protected void startTest()
	{
		final LiveMetricService service = _manager.getActiveService();
		final int id_call_init = getExpectedSampleId();
		try {
			final IServerMonitorAgent agent = connect();
			final int id_call_complete = agent.startTestIn(id_call_init,
					new Duration(service.getTest().getStartTime() - System.currentTimeMillis(), Duration.Unit.MILLISECONDS));
			elapsedTimeBaseReset(id_call_init, id_call_complete);
			final ServerTestManager manager = _test_manager;
			if (manager != null) {
				final Thread collector = manager.getThreadFactory().newThread(new TestSampleCollector(agent));
				collector.setName("Server test data collector " + getHostName());
				collector.start();
			}
		} catch (Exception ex) {
			_agent = null;
			handleError(ex);
		}
	}

	/** Stops the test on the agent in the background, retrying until the agent answers. */
	@Override
	protected void stopTest()
	{
		final ServerTestManager manager = _test_manager;
		_test_manager = null;
		final AgentStopper stopper = new AgentStopper(this);
		final Thread thread = manager != null ? manager.getThreadFactory().newThread(stopper) : new Thread(stopper);
		thread.setName("Agent stopper " + getHostName());
		thread.start();
	}

	/**
	 * The agent stamps and sends each test sample itself, and TestSampleCollector saves them as
	 * they arrive, so there is no pending sample to save here.
	 */
	@Override
	protected void saveLastSample(Long elapsed_time)
	{
		if (DEBUG_COLLECT_SAMPLE)
			Debug.log.out("ServerMonitor(" + getHostName() + "): test samples are saved as the agent sends them, not at " + elapsed_time);
	}

	/** Carries live samples from the agent to the monitor until collection is paused without a pauser. */
	private class LiveSampleTransporter implements Runnable
	{
		@Override
		public void run()
		{
			final Thread me = Thread.currentThread();
			while (isTransporter(me)) {
				try {
					final SampleTransporterCommand command = _command;
					if (command != null && isReadyToStartTest()) {
						_command = null;
						command.execute();
						continue;
					}
					final int id = getExpectedSampleId();
					final ISample sample = connect().waitForNextLiveSample(id);
					receivedSample(sample, id);
				} catch (SampleDefinitionChangedException changed) {
					updateMetricDefinitions(_manager.getActiveService());
				} catch (InterruptedException ie) {
					return;
				} catch (Exception ex) {
					_agent = null;
					handleError(ex);
					pauseBeforeRetry();
				}
			}
		}
	}

	private synchronized boolean isTransporter(Thread thread)
	{
		return _transporter == thread;
	}

	private synchronized void pauseBeforeRetry()
	{
		try {
			wait(RETRY_DELAY_MS);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/** Saves the test samples and errors the agent collects, until the agent ends the test. */
	private class TestSampleCollector implements Runnable
	{
		TestSampleCollector(IServerMonitorAgent agent)
		{
			_test_agent = agent;
		}

		@Override
		public void run()
		{
			final LiveMetricService service = _manager.getActiveService();
			try {
				Object event;
				while ((event = _test_agent.waitForNextTestSample(getExpectedSampleId())) != null) {
					if (event instanceof SampleIdWrapper) {
						final SampleIdWrapper wrapper = (SampleIdWrapper) event;
						final IMetricSet set;
						synchronized (getModelModificationLock()) {
							set = service.getTest().getMetricSetMap().getSet(wrapper.getMetricSetId());
						}
						if (set != null && wrapper.getSample() != null)
							MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.DEEP_SAVE, wrapper.getSample(), set));
					} else if (event instanceof com.aldelix.util.Error) {
						setLastError(((com.aldelix.util.Error) event).getDescription());
					}
				}
			} catch (InterruptedException ie) {
				Debug.log.out("ServerMonitor(" + getHostName() + "): interrupted while collecting test samples", ie);
			} catch (RemoteException re) {
				handleError(re);
			}
		}

		private final IServerMonitorAgent _test_agent;
	}

	private final RemoteAgentServerMonitorConfiguration _agent_config;
	private volatile IServerMonitorAgent _agent = null;
	private volatile SampleTransporterCommand _command = null;
	private Thread _transporter = null;
	private volatile ServerTestManager _test_manager = null;

	private static final long RETRY_DELAY_MS = 5000L;
}
