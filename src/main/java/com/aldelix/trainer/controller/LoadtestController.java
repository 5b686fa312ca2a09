package com.aldelix.trainer.controller;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.FileUtilities;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.process.ProcessEvent;
import com.aldelix.thread.CommandThread;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.controller.engines.EnginePlaybackManager;
import com.aldelix.trainer.controller.engines.EngineTestManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.TestConfigurationTransferrer;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.UserCurveGenerator;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ITestPlanBridge;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UserDistributors;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TimeSeries;
import com.aldelix.util.TimedNumber;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.DeferredProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.servers.ServerTestManager;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadtestController extends com.aldelix.process.Process {

	static final long CERTIFICATE_KEY_INIT_COMPLEXITY = 10;
	private static final long ENGINE_BASE_INITIALIZATION_COMPLEXITY = 60 * 1000;
	static final long SERVER_MONITORING_INIT_COMPLEXITY = 15;
	static final long SERVER_MONITORING_PREPARATION_COMPLEXITY = 25;

	/**
	 * Return the static instance of the LoadtestController; only one
	 * instance is allowed in the system.
	 * @return the current instance.
	 */
	public static LoadtestController getInstance(){
		return INSTANCE;
	}

	/**
	 * Constructor sets the controller's run thread priority and
	 * starts the controller thread.
	 */
	public LoadtestController(){
		//Default mechanisms setup
		_thr.setPriority(Thread.MAX_PRIORITY);
		// The controller thread runs at maximum priority and is started once per instance; test
		// runs reach it as commands from start().
		_thr.start();
		_thr.setName(LoadtestController.class.getSimpleName());
	}

	/**
	 * Set the loadtest result object that is the container for the
	 * collected loadtest data.
	 * @param result - loadtest result that stores the detailed
	 * test definition and collected data points.
	 */
	public void setLoadtest(LoadtestResult result, Repository repo){
		setLoadProfile(result.getLoadProfile());
		_result = result;
		_repo = repo;
		EmbeddedDashboardContext.getInstance().setLoadtestResult(repo, result);
	}

	/**
	 * Set the load profile for the loadtest that will
	 * initiate the test and sets up the profile information
	 * as needed.
	 *
	 * @param profile - Load profile for the host loadtest
	 */
	private void setLoadProfile(LoadProfile profile){
		_profile = profile;
		VUProfileStep vuserProfile = (VUProfileStep)_profile.getVUProfile();
		long sampleTime = vuserProfile.getIncreasePeriod().toMilliSeconds();
		UserCurveGenerator timeseries = new UserCurveGenerator(
				vuserProfile.getStartUsers(),
				vuserProfile.getIncreaseUsers(), sampleTime);
		long testDuration = _profile.getTestDurationConfiguration().getEstimatedDuration(_profile).toMilliSeconds();
		timeseries.setPlannedDuration(testDuration);
		_seriesVirtualUsers = timeseries.getTimeSeries();
		if(vuserProfile.getLimitActive()){
			setUserLimit(vuserProfile.getLimitUsers());
		}else{
			// Without an active profile limit the test is unbounded here, then capped by the
			// licensed maximum. Example: profile limit 500 and licensed 250 gives 250.
			setUserLimit(Integer.MAX_VALUE);
		}
		int concurrentUserLimit = PrivilegeManager.getInstance().getMaxLoadtestVUs(isTestingWithDynamicContent());
		if(concurrentUserLimit < getUserLimit()){
			setUserLimit(concurrentUserLimit);
		}
		// The increase period is also the process interval, which paces distributeUsers.
		setInterval(sampleTime);
		setPlannedDuration(testDuration);
	}

	private boolean isTestingWithDynamicContent() {
		return _profile.includesDynamicTestcases() ||
		(ClientCertificateManager.getInstance().playbackStyleIncludesDynamicContent());
	}

	/**
	 * Set the user limit for the load test. This will determine
	 * the maximum number of users that will be generated by
	 * the test if the load profile supports user generation that
	 * high.
	 * Note that this method may be called at any time during the
	 * loadtest in order to change it in mid-run.
	 * @param user_limit - maximum number of users that will be generated
	 * for the loadtest.
	 */
	public void setUserLimit(int user_limit){
		_iUserLimit = user_limit;
	}

	/**
	 * Return the current user limit for the loadtest
	 * @return the limit set for this loadtest.
	 * As the maximum number of user to simulate.
	 */
	public int getUserLimit(){
		return _iUserLimit;
	}

	/**
	 * Return the loadtest result object which represents
	 * the data collected during the test execution and
	 * any other associated metadata.
	 * @return - The loadtest result object containing
	 * information about the test.
	 */
	public LoadtestResult getTestResult(){
		return _result;
	}

	/** The duration configuration of the profile under test, or null before a test is set up. */
	public TestDurationConfiguration getTestDurationConfiguration(){
		return _profile == null ? null : _profile.getTestDurationConfiguration();
	}

	/**
	 * Prepares the engines, data and server monitoring, then starts the test.
	 */
	private void initializeTest() throws Exception{
		
		// The plan exists before the first preparation event, so listeners of that event can
		// follow its steps; the completed steps are kept in the result.
		_active_test_plan = _result.getLoadProfile().createTestPlan();
		HumanReadableTestPlanStepRecorder.beginRecording(_active_test_plan, _result);
		_test_plan_users = 0;
		_test_plan_adjusted.set(false);
		_test_plan_stopped.set(false);
		// Event types used here: 0 preparation, 1 running, 2 stopping or finishing, 3 error.
		notify(new ProcessEvent(this, 0, 0));
		
		_halted = false; //Reset halted status of the controller

		_first_interval = true;
		StartupContext context = new StartupContext();
		// Order matters: initEngineList sets _engine_manager and adds its work to the total;
		// prepareDatabase builds _user_map and the serialized configurations that
		// sendTestConfiguration needs. Server monitoring preparation starts before the
		// configuration upload and is only waited for afterwards, so both proceed together.
		try{
			initEngineList(context);
			_engine_manager.callibrateThreadPool();
			prepareDatabase(context);
			prepareKeys(context);
			prepareEngines(context);
			prepareServerMonitoring(context);
			sendTestConfiguration(context);
			finishServerMonitoringPreparation(context);
		}finally{
			// Removes the temporary serialized configuration files whether preparation succeeded
			// or failed.
			context.cleanup();
		}

		// The start time is taken only after preparation, so the user curve and completion monitor
		// measure elapsed test time without setup time.
		long start_time = System.currentTimeMillis();
		setStartTime(start_time);
		_result.setStartTime(start_time);
		_completion_monitor = 
			_result.getLoadProfile().getTestDurationConfiguration().startCompletionMonitorFor(this);
		_engine_manager.start();

		//Start server and network statistics monitoring
		_server_manager.start();
	}

	/*
	 * Holds temporary values used while gathering our inputs and
	 * preparing the test.
	 */
	private class StartupContext {

		StartupContext() throws Exception{
			// Progress is counted in abstract work units: 50 is the sum of the fixed steps, 10 for
			// keys, 15 for starting server monitoring and 25 for finishing it. Engine
			// initialization and the bytes of each remote configuration are added later, so the
			// percentage can step back as the total grows.
			_work_to_do = (long) (50);

			_sysprops = EngineConfigurationData.mapSystemProperties(
					"DefaultClientCertName",
					"DefaultClientCertPassword",
					"ClientCertificateDataset",
					"ClientCertificateDatasetColumn",
					"ClientCertificateDatasetPasswordColumn",
					"ClientCertificatePlaybackStyle",
					"UseDataSources"
					
			);

			ProxyStrategyConfiguration proxyConfiguration =  ((LoadProfile)_profile).getProxyConfiguration();
			_local_proxy_strategy = DeferredProxySelectionStrategy.simplify(proxyConfiguration.getStrategy());
			_remote_proxy_strategy = ProxySelectionStrategies.simplifyDeferredRemoteStrategy(_local_proxy_strategy); 
			_reproxify_testcase = proxyConfiguration.willProxifyTestcase();
			_hostname_resolver = LocalHostnameResolverFactory.createTransferrableFactory();
		}

		public void finished(long amount){
			_work_done+=amount;
			workingOn(null);
		}

		/**
		 * Percent is 100 * done / total, e.g. 25 of 50 units gives 50.
		 */
		public void workingOn(String detail){
			LoadtestController.this.notify(new ProcessEvent(LoadtestController.this, 0, 
					(int)( 100 * _work_done / _work_to_do), detail));
		}

		/**
		 * Builds the serialized test configuration for each engine.
		 * @param providers - one parameter provider per engine
		 * @param repeat_allocation - per engine repeat allocation, or null
		 */
		void setParameterProviders(ParameterSetProvider[] providers, int[][] repeat_allocation) throws Exception {
			// A context takes its parameter providers only once.
			if(_configuration_data != null)
				throw new IllegalStateException();
			List<EngineMonitor> monitors = EngineConfigurationManager.INSTANCE.
			getPlaybackManager().getEngineList();
			// Providers, repeat allocations and engine monitors are matched by index, so all three
			// must have one entry per engine in the same order.
			if(providers.length != monitors.size() || (repeat_allocation != null && repeat_allocation.length != providers.length)){
				throw new IllegalArgumentException();
			}
			_configuration_data = new PreparedObjectSerializer[providers.length];
			for (int i = 0; i < providers.length; i++) {
				int[] our_repeat_allocation = null;
				if(repeat_allocation != null)
					our_repeat_allocation = repeat_allocation[i];
				boolean is_local = (monitors.get(i).getEngine().getClass() == LocalPlaybackEngine.class);
				EngineConfigurationData data = new EngineConfigurationData(_result, monitors.get(i).getActiveEngineDefinitions(),
						providers[i], our_repeat_allocation, _sysprops, is_local ? _local_proxy_strategy : _remote_proxy_strategy,
								_reproxify_testcase, _hostname_resolver, 
								PrivilegeManager.getInstance().getDomainOwnershipConfiguration(Math.min(getUserLimit(), _profile.getMaximumPotentialUsers()),
								isTestingWithDynamicContent()));
				PreparedObjectSerializer serializer = new TestConfigurationTransferrer(data);
				_configuration_data[i] = serializer;

				// The local engine receives its configuration without counting toward progress.
				// For remote engines verifyPrepared marshals up front so the file length, and with
				// it the bytes to send, is known before the upload starts.
				if(!is_local){
					//The amount of work for sending the configuration is added to the total
					//as each remote engine's configuration is prepared.
					serializer.verifyPrepared(); //Pre-marshall everything but the data that will be sent
					_work_to_do+=serializer.getFile().length(); //Remember how much we're going to send total between all engines
				}
			}
		}

		PreparedObjectSerializer<EngineConfigurationData> getConfiguration(int i) {
			return _configuration_data[i];
		}

		/**
		 * Removes the temporary files of the serialized configurations.
		 */
		public void cleanup() {
			if(_configuration_data != null)
				for (PreparedObjectSerializer serializer : _configuration_data) {
					if(serializer != null)
						serializer.cleanupTemporaryFiles();
				}
		}

		void addWork(long bytes) {
			_work_to_do += bytes;
		}

		private long _work_done = 0;
		private long _work_to_do;
		private PreparedObjectSerializer<EngineConfigurationData>[] _configuration_data = null; //serialized config objects
		final Map<String, String> _sysprops;
		/**
		 * Instance field initializers run before the constructor body, so this reads the outer
		 * _profile and _repo when the context is created; setLoadtest must have been called before
		 * initializeTest.
		 */
		final UploadFileManager _upload_manager = UploadFileManager.findFileUsages(_profile, _repo);
		final ProxySelectionStrategy _local_proxy_strategy;
		final ProxySelectionStrategy _remote_proxy_strategy;
		final boolean _reproxify_testcase;
		final com.dalvinia.net.hostname.TransferableResolverFactory _hostname_resolver; 
	}

	protected void execute(){
		//Prepare the engines, run the test adding users as it goes,
		//then let the users finish.
		int phase_activity = 0;
		try{
			initializeTest();
			_iStatus = RUNNING;
			notify(new ProcessEvent(this, ++phase_activity, 0));
			runTest(phase_activity);
			// When playback stops immediately the halted flag is set, so the finishing loop in
			// finishTest exits at once.
			_halted = SystemProperties.getInstance().willPlaybackStopImmediately();
			finishTest();
		}catch(Exception e){
			Debug.log.out("LoadtestController:execute() Processing exception", e);
			ProcessEvent event = new ProcessEvent(this, 3, 0);
			String message = e.getMessage();
			if(message == null || "".compareTo(message) == 0)
				message ="Runtime error during performance test. Please submit a report to http://support.example";
			event.setMessage(message);
			notify(event);
		}finally{
			// Runs after both success and failure: engines, servers and storage are stopped before
			// the controller thread is aborted and the state cleared.
			stopTest();
			stop();
			_result.setStopTime(System.currentTimeMillis());
			cleanupTestStatus();
		}
	}

	/**
	 * @param type - the phase being run; users are only added in the running phase
	 */
	private void runTest(int type){
		// Backdates the last distribution by one interval so users can be added on the first
		// passes rather than a full interval after start.
		_last_user_distribution_time = System.currentTimeMillis()
		- getInterval();
		long next_update_time = _result.getStartTime();
		while(isActive() && !isDone() && !isHalted()){
			try{
				// Only the running phase adds users; the finishing phase reuses the loop just to
				// report progress and wait.
				if(type == 1)
					distributeUsers();
				notify(new ProcessEvent(this, type, getPercentageDone()));
				// compareAndSet consumes the request, so each refresh request reconfigures the
				// engines once.
				if(_live_metric_subscription_refresh_requested.compareAndSet(true, false)){
					LiveMetricService lms = LiveMetricService.getActiveInstance();
					_engine_manager.setLiveDataConfiguration(
							lms.getSubscribedSetIds(), (int) lms.getSamplePeriod().toMilliSeconds());
				}
				long cur_time = System.currentTimeMillis();
				//Try to roughly maintain the update interval
				while(next_update_time <= cur_time)
					next_update_time += _update_interval;
				Thread.sleep(next_update_time - cur_time);
			}catch(InterruptedException e){
			}catch(Exception e){
				ProcessEvent event = new ProcessEvent(this, 3, 0);
				event.setMessage(e.getMessage());
				e.printStackTrace();
				notify(event);
			}
		}
	}

	@Override
	public boolean isDone() {
		if(_completion_monitor != null){
			return _completion_monitor.isComplete();
		}else{
			return super.isDone();
		}
	}

	@Override
	public int getPercentageDone() {
		if(_completion_monitor != null){
			return _completion_monitor.pollPercentComplete();
		}else{
			return super.getPercentageDone();
		}
	}

	/**
	 * Make sure our mechanisms are release here
	 *
	 */
	private synchronized void cleanupTestStatus(){
		// With the completion monitor cleared, isDone and getPercentageDone fall back to the
		// Process implementation.
		_completion_monitor = null;
		_engine_manager = null;
		_server_manager = null;
		_user_map = null;
		_active_test_plan = null;
	}

	/**
	 * @return the test plan of the running test, built from its profile when the test starts, or
	 * null when no test runs. The plan sets the users through {@link TestPlanBridge}, and gives the
	 * completion monitors the length of the test.
	 */
	public com.aldelix.trainer.model.testplan.ILiveTestPlan getActiveTestPlan(){
		return _active_test_plan;
	}

	/**
	 * shutdown down all active and waiting users on the engines by setting
	 * play_mode = 1
	 */
	private void finishTest(){
		_iStatus = STOPPING;
		// A plan that did not end the test itself reports its last step as completed.
		ILiveTestPlan plan = _active_test_plan;
		if(plan != null && !_test_plan_stopped.get())
			plan.endTestActions(_test_plan_bridge);
		_result.setRampdownTime(System.currentTimeMillis());
		// From here on completion means all users have finished; play mode 1 asks engines to let
		// their users end.
		_completion_monitor = new FinishUsersCompletionMonitor(_user_map);
		notify(new ProcessEvent(this, 2, 0));
		_engine_manager.applyUserContextPlayMode(com.dalvinia.net.http.PlayMode.upgradePlayMode(1));

		//Finish up
		runTest(2);
	}

	private void stopTest(){
		_iStatus = STOPPING;
		// One stop budget is shared: each step gets what the previous ones left, but engines
		// always get at least 2000 ms and the metric flusher at least 5000 ms. Example: a 10000 ms
		// budget with 9000 ms spent on servers leaves 1000, and engines still get 2000.
		long MAX_STOP_TIME = SystemProperties.getInstance()
		.getMaxLoadtestStopDelay().toMilliSeconds();
		long timeout_remaining = MAX_STOP_TIME;
		notify(new ProcessEvent(this, 2, 0, 
				TextFactory.getText("LoadtestController.stoppingServers")));
		timeout_remaining = finish(_server_manager, timeout_remaining);
		notify(new ProcessEvent(this, 2, 33, 
				TextFactory.getText("LoadtestController.stoppingEngines")));
		timeout_remaining = finish(_engine_manager, Math.max(timeout_remaining, 2000));
		notify(new ProcessEvent(this, 2, 66, 
				TextFactory.getText("LoadtestController.stoppingStorage")));
		timeout_remaining = finish(MetricStorageService.getFlusher(), Math.max(timeout_remaining, 5000));
		//Post telemetry for test time
		LoadtestResult result = _result;
		if(result != null){
			result.setStopTime(System.currentTimeMillis());
			long test_length = result.getStopTime() - result.getStartTime();
			// Integer division truncates to whole minutes: 119999 ms gives 1.
			test_length = (test_length / 1000) / 60;
			Debug.log.out("LoadtestController.stopTest() - " + test_length);
			SessionLog slog = UsageLoggingManager.getInstance().getSessionLog();
			slog.addListItem(2,
					Long.toString(test_length), false);
			// _user_map is still set here because cleanupTestStatus runs only after stopTest.
			if(_user_map != null)
				slog.addListItem(3, Integer.toString(_user_map.getTotalUsers()), false);
		}
		notify(new ProcessEvent(this, 2, 100));
		_iStatus = IDLE;
	}

	/**
	 * Waits for the finishable to finish, retrying after interruptions.
	 * @param finishable
	 * @param timeout_remaining
	 * @return the time remaining of the timeout
	 */
	private static long finish(Finishable finishable, long timeout_remaining) {
		// A null finishable is skipped and the budget returned unchanged. After an interruption
		// the wait is retried with at most 500 ms, so repeated interruptions cannot stretch the
		// stop much.
		if(finishable != null){
			boolean wait_for_delivery = false;
			do{
				try{
					long start_finish = System.currentTimeMillis();
					finishable.finish(timeout_remaining, TimeUnit.MILLISECONDS);
					wait_for_delivery = true;
					timeout_remaining -= (System.currentTimeMillis() - start_finish);
				}catch(InterruptedException e){
					Debug.log.out("LoadtestController.stopTest() - interrupted while finishing "+finishable, e);
					timeout_remaining = Math.min(500, timeout_remaining);
				}
			}while(!wait_for_delivery);
		}
		return timeout_remaining;
	}

	/**
	 * Use the time series to get the number of users currently
	 * expected to be needed and then checks against the current
	 * user count to determine how many to create.
	 * @return
	 */
	private int getUserIncrease(){
		long time = System.currentTimeMillis();
		long start_time = getStartTime();
		long deltatime = time - start_time;

		// Expected users at the elapsed time minus users already requested; zero or negative means
		// nothing to add.
		int expectedUsers = _active_test_plan != null ? (int) Math.min(_test_plan_users, Integer.MAX_VALUE) :
				((TimedNumber) _seriesVirtualUsers.getValue(deltatime)).getNumber().intValue();
		int users_to_create = expectedUsers -  _user_map.getTotalUsers();
		if(_debug_users)
			Debug.log.out("getUserIncrease(): "
					+"calculated desired users="+expectedUsers
					+", increase="+users_to_create);
		return users_to_create;
	}

	/**
	 * Sends the prepared test configuration to each engine.
	 *
	 */
	private void sendTestConfiguration(final StartupContext sc) throws Exception{

		sc.workingOn(TextFactory.getText("LoadtestController.send_test"));

		final EnginePlaybackManager epm = _engine_manager.getPlaybackManager();
		final int[] initial_engine_capacities = new int[_engine_manager.getPlaybackManager().getNumberOfMonitors()];

		//Send test configuration.
		final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
		EngineTestManager.PerEngineAction configureAction = new EngineTestManager.PerEngineAction(){
			public void call(EngineTestManager.EngineCallResult er) {
				try{
					EngineMonitor monitor = er._engine_monitor;
					iPlaybackEngine engine = monitor.getEngine();
					initial_engine_capacities[er._engine_id] = engine.getRemainingCapacity();
					SerializationProgressListener progress_listener = new SerializationProgressListener(sc, null);
					PreparedObjectSerializer<EngineConfigurationData> serialized_data = sc.getConfiguration(er._engine_id);
					serialized_data.setListener(progress_listener);

					engine.setTestConfiguration(serialized_data);
					_engine_manager.prepareMonitorForTestChange(monitor);
				}catch(Exception e){
					er._exception = e;
				}
			}

		};
		EngineTestManager.ReduceAction collectAction = new EngineTestManager.ReduceAction(){
			public void call(Collection<EngineTestManager.EngineCallResult> engine_calls) {
				for(EngineTestManager.EngineCallResult er : engine_calls){
					if(er._exception == null)
						continue;
					// A failed engine gets capacity 0 so no users are distributed to it, then it
					// is killed.
					initial_engine_capacities[er._engine_id] = 0;
					ProcessEvent event = new ProcessEvent(LoadtestController.this, 3, 0);
					event.setMessage(er._exception.getMessage());
					LoadtestController.this.notify(event);
					epm.kill(er._engine_monitor, er._exception, "send_configuration_failure", _result.getName(), er._request_time);
				}
			}
		};
		_engine_manager.doToEachEngine(configureAction, collectAction, EngineTestManager.UPLOAD_PARALLELISM);

		// Capacities are stored only after every engine call has finished, indexed by engine id.
		_user_map.setRemainingEngineCapacities(initial_engine_capacities);

		if(failures.size() > 0){
			throw new ExecutionException(failures.size()+" failure(s).", failures.get(0));
		}

	}

	int getRemoteEngineCount() {
		int engine_count = _engine_manager.getPlaybackManager().getNumberOfMonitors();
		//The local playback engine is not counted as a remote engine.
		if(LocalEngineConfiguration.INSTANCE.isEnabled())
			engine_count -= 1;
		return engine_count;
	}

	/**
	 * Makes sure server certificates exist for the SSL hosts of the test.
	 */
	private void prepareKeys(StartupContext context) {
		context.workingOn(TextFactory.getText("LoadtestController.keystore_init"));

		List<LoadProfileEntry> entries = _result.getLoadProfile().getEntries();
		for(LoadProfileEntry entry : entries){
			if(entry.getTestcase() != null && entry.getTestcase().usesSSL()){
				String use_host = HostHeaderParser.getHost(entry.getRedirectHost());
				// Entries without a usable host are skipped; certificate failures are only logged
				// and the test continues.
				if(use_host == null || use_host.length() <= 0)
					continue;
				ServerCertificateManager cmanager = ServerCertificateManager.getInstance();
				if(!cmanager.containsFile(use_host))
					try{
						cmanager.get(use_host, cmanager.getPassword());
					}catch(Exception e){
						Debug.log.out("LoadtestController.prepareKeys() - ", e);
					}
			}
		}
		context.finished(CERTIFICATE_KEY_INIT_COMPLEXITY);
	}

	private void initEngineList(StartupContext context) throws Exception{
		context.workingOn(TextFactory.getText("LoadtestController.engine_list_init"));
		_engine_manager = EngineConfigurationManager.INSTANCE.getPlaybackManager().prepareForTest(_result);
		context.addWork(getEngineInitializationComplexity(context._upload_manager));
	}

	/**
	 * Sends the client certificates and the required test files to each engine.
	 */
	private void prepareEngines(final StartupContext sc) throws Exception {
		sc.workingOn(TextFactory.getText("LoadtestController.engines_init"));
		ClientCertificateManager createMgr = ClientCertificateManager.getInstance();
		final String client_cert_destination = SystemProperties.resolveDirectoryName
		(SystemProperties.DEFAULT_PREFERENCES_LOCATION,"certificates/client/");
		final File[] fileArrayCerts = createMgr.getKeyStoreFiles();
		final byte[][] byteArrayCerts = new byte[fileArrayCerts.length][];

		//Read the bytes for the local client certificates
		for(int i=0; i<fileArrayCerts.length; i++)
			byteArrayCerts[i] = FileUtilities.loadFile(fileArrayCerts[i]);
			
		//Copy the file usages into a serializable collection if needed
		Collection<FileMetaInfo> usageFiles = sc._upload_manager.getFileUsage().values();
		// The collection is copied when its type is not Serializable, because the same collection
		// is handed to every engine.
		if(!( usageFiles instanceof Serializable)){
			usageFiles = new ArrayList<FileMetaInfo>(usageFiles);
		}
		final Collection<FileMetaInfo> required_test_files = usageFiles;

		//Upload files to all engines in parallel
		final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
		EngineTestManager.PerEngineAction sendAction = new EngineTestManager.PerEngineAction(){
			public void call(EngineTestManager.EngineCallResult er) {
				try{
					iPlaybackEngine engine = er._engine_monitor.getEngine();
					for(int i=0; i<fileArrayCerts.length; i++){
						File f = fileArrayCerts[i];
						engine.sendFile(byteArrayCerts[i], client_cert_destination+f.getName());
					}
					sendFilesToEngine(required_test_files, engine, sc);
					engine.initializeUploadManager(sc._upload_manager);
					// The local engine adds nothing here because getEngineInitializationComplexity
					// counted only remote engines.
					if(engine.getClass() != LocalPlaybackEngine.class)
						sc.finished(ENGINE_BASE_INITIALIZATION_COMPLEXITY);
				}catch(Exception e){
					failures.add(e);
					er._exception = e;
				}
			}
		};
		_engine_manager.doToEachEngine(sendAction, null, EngineTestManager.UPLOAD_PARALLELISM);

		if(failures.size() > 0){
			throw new ExecutionException(failures.size()+" failure(s).", failures.get(0));
		}
	}
	
	/**
	 * @return total bytes of data that would need to be sent to the remote loadtest engines using upload
	 *   plus some base complexity involved with basic initialization
	 * @throws FileNotFoundException 
	 */
	long getEngineInitializationComplexity(UploadFileManager upload_manager) throws FileNotFoundException{
		long base = ENGINE_BASE_INITIALIZATION_COMPLEXITY;
		for(FileMetaInfo file : upload_manager.getFileUsage().values()){
			base += file._length;
		}
		// Only remote engines count, matching the local engine being skipped in prepareEngines.
		// Example: 2 remote engines and upload files of 1000 and 500 bytes give 2 * (60000 + 1500)
		// = 123000 units.
		return getRemoteEngineCount() * base;
	}



	protected void distributeUsers() throws RemoteException{
		ILiveTestPlan plan = _active_test_plan;
		if(plan != null)
			plan.performTestActions(_test_plan_bridge);
		//Allow at least one interval period to occur in between
		//attempts to distribute users; a new level from the plan is distributed at once.
		if(System.currentTimeMillis() - _last_user_distribution_time <=
			getInterval() && !_test_plan_adjusted.getAndSet(false))
			return;
		_last_user_distribution_time = System.currentTimeMillis();

		int user_increase = getUserIncrease();
		if(user_increase <= 0){
			return;
		}
		if(_debug_users)
			Debug.log.out("distributeUsers(): trying to add "+user_increase
					+" users, currently have "+ _user_map.getTotalUsers());

		//Don't exceed max user limit
		if(user_increase + _user_map.getTotalUsers() > _iUserLimit){
			user_increase = _iUserLimit - _user_map.getTotalUsers();
			if(_debug_users)
				Debug.log.out("  new users limited by the user limit ("+_iUserLimit
						+"), adding "+user_increase);
		}
		if(user_increase <= 0)
			return;

		if(_debug_users)
			Debug.log.out("LoadtestController.distributeUsers() - initial user distribution: \r\n"+_user_map.toString());

		//Calculate new user distribution
		UserDistributionResult distribution = UserDistributors.getCurrentUserDistributor().toUserDistributor()
				.distributeUsers(new UserDistributionParameters(_user_map, user_increase));
		UserDistributionMap new_distribution = distribution._users_to_add;

		if(_debug_users)
			Debug.log.out("LoadtestController.distributeUsers() - distribution of new users: \r\n"
					+new_distribution.toString());

		// The new users start over the plan's ramp time, or without a plan over the profile's
		// increase duration.
		_engine_manager.addUsersToEngines(new_distribution, _active_test_plan != null ? _test_plan_ramp_time :
				((VUProfileStep)_profile.getVUProfile()).getIncreaseDuration().toMilliSeconds());

		//Record the requested user distribution
		_user_map.addUsers(new_distribution);

		if(_debug_users)
			Debug.log.out("LoadtestController.distributeUsers() - new user distribution: \r\n"
					+_user_map.toString());
	}

	private void prepareServerMonitoring(StartupContext context) {
		context.workingOn(TextFactory.getText("LoadtestController.server_monitoring_init"));
		_server_manager = ServerMonitorConfigurationManager.INSTANCE.
		startPreparationForLoadtestDataCollection(this);
		context.finished(SERVER_MONITORING_INIT_COMPLEXITY);
	}

	/**
	 * @throws InterruptedException
	 */
	private void finishServerMonitoringPreparation(StartupContext context) throws InterruptedException {
		context.workingOn(TextFactory.getText("LoadtestController.server_monitoring_respond"));
		_server_manager.finishPreparation(SystemProperties.getInstance().getMaxServerMonitorPreparationDelay());
		//Record usage of the server agent
		boolean serverAgentUsed = false;
		for(ServerMetricDefinition def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions()){
			if(def.serverMonitorType()== ServerMonitorType.WP_ADVANCED)
				serverAgentUsed = true;
		}
		if(serverAgentUsed)
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_SRVAGENT);
		context.finished(SERVER_MONITORING_PREPARATION_COMPLEXITY);
	}

	/*
	 * Redefine Process.start to run the test on the controller thread.
	 */
	public synchronized void start(long preparation_start_time){
		// The status becomes INITIALIZING before the run command is queued, so callers see it at
		// once although execute runs later on the controller thread.
		_iStatus = INITIALIZING;
		super.start(preparation_start_time);
		_thr.sendCommand(new ControllerCommand(this));
	}
	
	public synchronized void start(){
		start(System.currentTimeMillis());
	}

	/**
	 * @throws Exception
	 */
	private synchronized void prepareDatabase(StartupContext context) throws Exception{
		context.workingOn(TextFactory.getText("LoadtestController.database_init"));
		int engine_count = _engine_manager.getPlaybackManager().getNumberOfMonitors();
		// Repeats are split over the same engine count as the parameter providers, so both line up
		// with the engine list by index.
		int[][] repeat_allocation = VURepeatController.splitRepeats(engine_count, _result.getLoadProfile());
		_user_map = new LiveUserDistributionMap(engine_count, _profile, repeat_allocation);
		_user_map.attachTestStatusListeners();
		ParameterSetProvider[] providers = 
			ParameterSetProvider.createProviders(DataSetUsageLocator.findReferencedDatasets(_repo, _profile), engine_count);
		context.setParameterProviders(providers, repeat_allocation);
	}

	public void stop(){
		super.stop();
		_thr.abort();
	}

	public void endTest(){
		// Only duration and run-to-completion monitors are replaced; during the finishing phase
		// the monitor that waits for users to end is kept.
		if(_completion_monitor instanceof DurationCompletionMonitor ||
				_completion_monitor instanceof RunToCompletionMonitor ||
				_completion_monitor instanceof SteppedTestPlanCompletionMonitor ){
			_completion_monitor = new TestCompletionMonitor(){
				public int pollPercentComplete(){
					return 100;
				}
				public com.aldelix.trainer.model.TestDurationConfiguration getSource(){
					return _profile.getTestDurationConfiguration();
				}
			};
		}
		notify(new ProcessEvent(this, 2, 0));		
	}

	/**
	 * Halt the test immediately
	 */
	public void halt(){
		// The flag is set first so the run loop stops on its next check; when the process is not
		// active the thread is interrupted instead to wake it from sleep.
		_halted = true;
		if(isActive()){
			stop();
		}else{
			_thr.interrupt();
		}
	}

	/**
	 * Return the halted status of the controller thread.
	 * @return true if the test was halted
	 */
	public boolean isHalted(){
		return _halted;
	}

	/**
	 * Keep track of the current status along any arbitrary code path
	 * that assigns it instead of trying to track if the thread
	 * this process is running on happens to be alive or not or
	 * if a variable set on a thread is active or not and etc...
	 */
	public int getStatus(){
		return _iStatus;
	}

	/**
	 * Sends the files the engine does not have yet, counting the others as done.
	 * @throws RemoteException 
	 * @throws IOException 
	 */
	static void sendFilesToEngine(Collection<FileMetaInfo> all_required, iPlaybackEngine engine, 
			StartupContext context) throws RemoteException, IOException {
		//LOCAL play engine will not take up time transferring files here
		Collection<FileMetaInfo> engine_need = engine.filterOutAvailableFiles(all_required);
		// A local engine that already has every file returns early; otherwise files the engine
		// already has are counted as done so progress still reaches its total.
		if(engine_need.isEmpty()
				&& engine.getClass() == LocalPlaybackEngine.class){
			return;
		}

		for(FileMetaInfo file : all_required){
			if(engine_need.contains(file)){
				SerializableFile serial_file = new SerializableFile(file._path);
				serial_file.setListener(new LoadtestController.SerializationProgressListener(context, null));
				engine.sendFile(serial_file);
			}else{
				context.finished(file._length);
			}
		}
	}

	static class SerializationProgressListener implements FileInputProgressListener{
		public SerializationProgressListener(StartupContext context, String message) {
			_context = context;
			_working_message = message;
		}
		@Override
		public void bytesRead(int new_bytes, int current_count, long limit) {
			// Each chunk read during serialization is added to the startup progress.
			_context.finished(new_bytes);
			_context.workingOn(_working_message);
		}
		protected final StartupContext _context;
		public final String _working_message; 
	}

	public void requestLiveMetricSubscriptionRefresh(){
		_live_metric_subscription_refresh_requested.set(true);
	}

	public long getActiveUsers(){
		MetricSetDefinition def = _result.getDefinition().getTestSummaryDefinition();
		int set_id = def.getSetId();
		int user_def_index = def.findDefinitionIndex(
				PredefinedMetricDefinition.TOTAL_USERS);

		com.dalvinia.datamodel.metrics.ISample s = _result.getMetricSetMap().getSet(set_id).getLastSample();
		// Before the first sample is recorded there are no users to report.
		if(s == null)
			return 0L;
		return ((Integer)s.getMetric(user_def_index)).longValue();
	}

	private EngineTestManager _engine_manager = null;
	private ServerTestManager _server_manager = null;

	private TimeSeries _seriesVirtualUsers;
	private LoadProfile _profile;
	volatile LoadtestResult _result;
	private Repository _repo;

	private TestCompletionMonitor _completion_monitor = null;

	private long _last_user_distribution_time = 0;
	private LiveUserDistributionMap _user_map = null;
	private volatile com.aldelix.trainer.model.testplan.ILiveTestPlan _active_test_plan = null;
	/** The user level the plan asked for last, and the time over which those users start. */
	private volatile long _test_plan_users = 0;
	private volatile long _test_plan_ramp_time = 0;
	private final AtomicBoolean _test_plan_adjusted = new AtomicBoolean();
	private final TestPlanBridge _test_plan_bridge = new TestPlanBridge();

	/**
	 * Lets the active test plan read the progress of the running test and set its user level.
	 * The level is distributed to the engines by distributeUsers, within the user limit.
	 */
	private class TestPlanBridge implements ITestPlanBridge {
		public long getTotalCompletions(){
			long total = 0;
			for(ProfileEntryMetricSetDefinition def : _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions()){
				int index = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
				com.dalvinia.datamodel.metrics.ISample s = _result.getMetricSetMap().getSet(def.getSetId()).getLastSample();
				if(index >= 0 && s != null)
					total += ((Number) s.getMetric(index)).longValue();
			}
			return total;
		}
		public long getTimeIntoTest(){
			return System.currentTimeMillis() - getStartTime();
		}
		public long getCommittedUsers(){
			return _test_plan_users;
		}
		public void adjustUsers(long num_users, long duration){
			_test_plan_ramp_time = duration;
			_test_plan_users = num_users;
			_test_plan_adjusted.set(true);
		}
		/** The plan keeps asking once it has ended; the test is ended only once. */
		public void stopTest(){
			if(!_test_plan_stopped.getAndSet(true))
				endTest();
		}
	}
	private final AtomicBoolean _test_plan_stopped = new AtomicBoolean();
	private CommandThread _thr = new CommandThread();
	private int _iUserLimit = 100000; //Default user limit
	private volatile int _iStatus = IDLE;
	private volatile boolean _halted;
	private boolean _first_interval = true;
	private final AtomicBoolean _live_metric_subscription_refresh_requested = new AtomicBoolean();

	//The update sample interval for test statistics
	private final long _update_interval = SystemProperties.getInstance().getTestStatsSamplePeriod().toMilliSeconds();

	public static boolean _debug_saveStatistics = DebugProperties.getDebugState("LoadtestController.saveStatistics");
	public static boolean _debug_collectTestStats = DebugProperties.getDebugState("LoadtestController.collectTestStats");
	public static boolean _debug_engine_extract = DebugProperties.getDebugState("LoadtestController.engine_extract");
	public static boolean _debug_merged_extract = DebugProperties.getDebugState("LoadtestController.merged_extract");
	public static boolean _debug_users = DebugProperties.getDebugState("LoadtestController.add_users");
	
	/**
	 * Static fields initialize in textual order, so the debug flags above are already read when
	 * this constructor runs, while the status constants below are still unassigned; _iStatus
	 * starts from IDLE as it reads at this point, which is 0.
	 */
	private static LoadtestController INSTANCE = new LoadtestController();

	public static int IDLE = 0;
	public static int RUNNING = 1;
	public static int INITIALIZING = 2;
	public static int STOPPING = 3;
	
}
