/*
 * Runs a load test without a user interface: it opens a repository, picks a load profile, connects
 * load engines and server monitors, starts the test and blocks until the test ends. execute does
 * these steps in order on the calling thread, while executeAsync runs the same call on a one-off
 * single-thread executor. A separate timeout-monitor thread polls the controller and halts the
 * test when it runs too long or stays at zero users. The engine and server listeners live for one
 * run and are removed when it returns or fails. The repository is closed only on failure, since a
 * successful run hands it back in the Result.
 */
package com.dalvinia.commandline;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.LPValidation;
import com.aldelix.trainer.model.LPValidationState;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineLaunchPool;
import com.aldelix.trainer.model.engines.EngineAssignmentCompletionSequencer;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentRuleResult;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.engines.EngineConfigurationApplicator;
import com.aldelix.trainer.model.engines.EngineConnectionPool;
import com.aldelix.trainer.model.engines.ManualEngineRule;
import com.aldelix.trainer.model.engines.TerminateCloudEnginesOnShutdown;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.progress.ConcurrentJobQueue;

import java.io.File;
import java.net.Proxy;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class HeadlessLoadtestExecutor {

	/**
	 * Inputs for one run. A null engines_list means the profile's own engine assignment is used,
	 * and a null servers_list skips server monitors. A null timeout is replaced by the profile's
	 * unattended maximum duration, which is written into this object.
	 */
	public static class Parameters {
		public String repository_path;
		public String load_configuration_name;
		public List<String> engines_list;
		public List<String> servers_list;
		public Duration timeout;
		public boolean monitor_for_zero_users;
		public boolean terminate_cloud_engines;
		
		public Parameters(String repository_path, String load_configuration_name, List<String> engines_list,
				List<String> servers_list, Duration timeout, boolean monitor_for_zero_users,
				boolean terminate_cloud_engines) {
			this.repository_path = repository_path;
			this.load_configuration_name = load_configuration_name;
			this.engines_list = engines_list;
			this.servers_list = servers_list;
			this.timeout = timeout;
			this.monitor_for_zero_users = monitor_for_zero_users;
			this.terminate_cloud_engines = terminate_cloud_engines;
		}
		
	}
	
	/**
	 * Carries an exit code for the caller; every instance thrown in this class uses -1.
	 */
	public static class HeadlessLoadTestException extends Exception {
		private final int _exit_code;

		public HeadlessLoadTestException(int exit_code, String human_readable_explanation, Throwable cause) {
			super(human_readable_explanation, cause);
			_exit_code = exit_code;
		}
		
		public HeadlessLoadTestException(int exit_code, String human_headable_explanation) {
			this(exit_code, human_headable_explanation, null);
		}

		public int getExitCode() {
			return _exit_code;
		}
	}
	
	/**
	 * Pairs the still-open repository with the LoadtestResult that was added to it.
	 */
	public static class Result {
		public WptRepository _repository;
		public LoadtestResult _test_result;

		
		public Result(WptRepository repository, LoadtestResult testResult) {
			super();
			this._repository = repository;
			this._test_result = testResult;
		} 
	}
	
	/**
	 * Set by each execute call before the test starts and read back by getResult, so it reflects
	 * the latest run, including one that was later interrupted.
	 */
	private LoadtestResult _result;
	
	public HeadlessLoadtestExecutor() {
		
	}
	
	/**
	 * A HeadlessLoadTestException from execute surfaces through the returned future, not at this
	 * call.
	 */
	public ListenableFuture<Result> executeAsync(final Parameters params) {
		ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
		
		ListenableFuture<Result> future = pool.submit(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return execute(params);
			}
		});
		// the one task still runs; then the pool's thread ends
		pool.shutdown();
		return future;
	}
	
	/**
	 * Runs the load test described by the parameters and waits for it to finish.
	 * 
	 * @return the repository and the result of the load test
	 * @throws HeadlessLoadTestException 
	 */
	public Result execute(Parameters params) throws HeadlessLoadTestException {
		
		File repository_file = new File(params.repository_path);
		WptRepository repository = CLIUtils.OpenRepository(repository_file);
		
		if (repository == null) {
			throw new HeadlessLoadTestException(-1, "Couldn't find repository: " + params.repository_path);
		}

		// These listeners are removed again after the polling loop at the end of execute, or when
		// the run fails.
		EngineConfigListener engine_start_listener = new EngineConfigListener();
		ServerConfigListener server_config_lsitener = new ServerConfigListener();
		try { // a failed run closes (unlocks) its repository, so the next run can open it
		final LoadProfile load_configuration = getLoadConfiguration(repository, params.load_configuration_name);

		// The derived timeout is written back into params, so reusing the same Parameters object
		// keeps this value.
		if (params.timeout == null) {
			params.timeout = load_configuration.getTestDurationConfiguration().getMaximumDurationForUnattendedTests(load_configuration);
		}

		EngineConfigurationManager.INSTANCE.addListener(engine_start_listener);

		ServerMonitorConfigurationManager.INSTANCE.addListener(server_config_lsitener);

		// Built before validation, so when no engines_list is given, the profile simulation and
		// any 15-second cloud reconnect wait happen even if the profile later fails to validate.
		EngineAssignmentConfiguration engine_config = buildEngineAssignmentConfiguration(load_configuration, params.engines_list);

		if (params.servers_list != null) {
			connectToServerMonitors(params.servers_list);
		}

		
			LPValidationState validation_result = new LPValidation().validate(load_configuration);
			if (validation_result.isValid() == false)  {
				throw new HeadlessLoadTestException(-1, "Test profile does not validate (" + validation_result + ").  Please try running the load test from the graphical interface to narrow down the problem.");
			}

			// Examine the test cases and their data:
			try {  
				TestcasePreparation.preflightForLoadTest( repository, load_configuration);
			} catch (ReplayValidationFailure rvf) {
				DetailedError error = DetailedErrorFactory.createDetailedTestPreflightError(rvf);
				if (error == null) {
					// When no detailed error can be built, the original failure is rethrown
					// unchanged.
					throw rvf;
				}
				else {
					throw new HeadlessLoadTestException(-1, error.getDescription() + ": " + error.getDetailedDescription(), rvf);
				}
			}

		if (params.terminate_cloud_engines) {
			TerminateCloudEnginesOnShutdown.setupShutdownHook();
		}

		EngineConfigurationApplicator applicator = new EngineConfigurationApplicator(load_configuration);
		EngineAssignmentRuleResult engine_assignment_result = applicator.configure(engine_config);

		EngineAssignmentCompletionSequencer seq = new EngineAssignmentCompletionSequencer() {

			/*
			 * (non-Javadoc)
			 * @see com.aldelix.trainer.model.engines.EngineAssignmentCompletionSequencer#awaitCloudEngineLaunch(com.aldelix.trainer.model.engines.CloudEngineLaunchPool)
			 */
			@Override
			protected void awaitCloudEngineLaunch(CloudEngineLaunchPool pool) throws InterruptedException {
				// The launch task count is printed and passed to the progress listener as the
				// total; with zero tasks the start message is suppressed, but the wait still runs.
				int regions = pool.getTaskCount();
				if (regions > 0)
					System.out.println(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engines", regions));
				pool.awaitCompletion(new EngineStatusProgressListener(
						new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.status")),
						new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.failure")),
						regions));
			}

			/*
			 * (non-Javadoc)
			 * @see com.aldelix.trainer.model.engines.EngineAssignmentCompletionSequencer#awaitEngineConnections(com.aldelix.trainer.model.engines.EngineConnectionPool)
			 */
			@Override
			protected void awaitEngineConnections(EngineConnectionPool pool) throws InterruptedException {
				ConcurrentJobQueue queue = pool.getJobQueue();
				int engines = queue.getPendingTaskCount();
				if (engines > 0)
					System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_engines", engines));
				queue.awaitCompletion(new EngineStatusProgressListener(
						new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.status")),
						new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.failure")),
						engines));
			}
			
		};

		try {
			seq.monitorCompletion(applicator);
		} catch (InterruptedException ie) {
			// An interrupt here only cuts the wait short; engine_config.validate then decides
			// whether enough engines are connected.
			Debug.log.out("TestExecutionHandler.execute - interrupted while waiting for engine assignment completion", ie);
		}

		if (engine_config.validate(engine_assignment_result) == false) {
			throw new HeadlessLoadTestException(-1, "Failed to connect to enough load engines.");
		}

		// The result is attached to the repository before the controller receives it, so the
		// repository holds it even when the run is later interrupted.
		_result = new LoadtestResult(load_configuration, repository, load_configuration.getMetricCollectionConfig());
	
		repository.addLoadtestResult(_result);
	
		LoadtestController controller = LoadtestController.getInstance();
		controller.setLoadtest(_result, repository);
		
		TestStatusListener test_status_listener = new TestStatusListener(); 
		controller.addListener(test_status_listener);
	
		// Start the execution
		System.err.println("Sending command to start load test...");
		controller.start();
	
		// Fire timeout monitor
		fireTimeoutMonitor(load_configuration, controller, params.timeout, params.monitor_for_zero_users);

		synchronized (this) {
			try {
				// Poll until the controller reports that the test is no longer running
				while (controller.getStatus() != 0) {
					// Status 0 ends the loop. While the status is 3 the poll runs every 100 ms,
					// otherwise every 10 seconds, so noticing the end of the test can take up to
					// 10 seconds.
					Thread.sleep(controller.getStatus() == 3 ? 100 : 10000);
				}
			}
			catch (InterruptedException ie) {
				// the caller stopped waiting: the test is halted and the run fails
				Thread.currentThread().interrupt();
				// Halts only a test that is not already done before reporting the failure; the
				// restored interrupt flag lets the caller see the interrupt.
				if (controller.isDone() == false) {
					controller.halt();
				}
				controller.removeListener(test_status_listener);
				throw new HeadlessLoadTestException(-1, "Interrupted while waiting for the load test to finish.", ie);
			}
			catch (Exception e) {
				Debug.log.out("TestExecutionHandler interrupted: ", e);
			}
		}
		controller.removeListener(test_status_listener);
		EngineConfigurationManager.INSTANCE.removeListener(engine_start_listener);
		ServerMonitorConfigurationManager.INSTANCE.removeListener(server_config_lsitener);

		return new Result(repository, _result);
		}
		catch (HeadlessLoadTestException | RuntimeException e) {
			EngineConfigurationManager.INSTANCE.removeListener(engine_start_listener);
			ServerMonitorConfigurationManager.INSTANCE.removeListener(server_config_lsitener);
			repository.close();
			throw e;
		}
	}

	/**
	 * With no name, the first profile in the list is used; the two error messages tell an empty
	 * repository apart from a missing name.
	 */
	private static LoadProfile getLoadConfiguration(Repository repository, String load_configuration_name)
			throws HeadlessLoadTestException {
		LoadProfile result;
		if (load_configuration_name == null) {
			result = repository.getProfileList().isEmpty() ? null : repository.getProfileList().get(0);
		} else {
			result = repository.getLoadtest(load_configuration_name);
		}
	
		if (result == null) {
			if (load_configuration_name == null) {
				throw new HeadlessLoadTestException(-1, "The repository (" + repository.getShortName() + ") contains no load configurations");
			} else {
				throw new HeadlessLoadTestException(-1, "Couldn't find '" + load_configuration_name + "' inside '" + repository.getShortName() + "'.");
			}
		}
		return result;
	}

	private static EngineAssignmentConfiguration buildEngineAssignmentConfiguration(final LoadProfile load_configuration, List<String> engines_list) {

		EngineAssignmentConfiguration engine_config;

		// Each listed host becomes a manual rule on port 1099, and setDisableOtherEngines turns
		// off engines that are not listed.
		if (engines_list != null) {
			Debug.log.out("Manually connecting to these load engines: ");

			EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();

			for (String engine : engines_list) {
				Debug.log.out("* " + engine);
				builder.addRule(new ManualEngineRule(new HostPort(engine, 1099), true));
			}

			builder.setDisableOtherEngines(true);
	
			engine_config = builder.build();
		} else {
			Debug.log.out("Using an EngineAssignmentConfiguration to set up load engines.");
			Debug.log.out(load_configuration.getEngineAssignmentConfiguration().toString());

			engine_config = load_configuration.getEngineAssignmentConfiguration();
			EngineAssignmentSimulator simulation = new EngineAssignmentSimulator(load_configuration);
			simulation.configure(engine_config);

			// Active cloud instances are reconnected only when the simulation needs new cloud
			// engines and auto-connect is on. A fixed 15-second sleep follows, and an interrupt
			// only ends that sleep early.
			if (simulation.getNewCloudEngines() > 0 && SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup()) {
					EngineConfigurationManager.INSTANCE.getCloudEngineManager().connectToActiveInstances();
					System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_active_cloud_engines"));
					try {
						Thread.sleep(15000);
					} catch (InterruptedException ie) {
						Debug.log.out("interrupted", ie);
					}
			}
		}
		return engine_config;
	}


	private static void connectToServerMonitors(List<String> servers_list) {

		for (String server_string : servers_list) {
			// The configuration is registered before enable is attempted and stays registered when
			// enable fails.
			RemoteAgentServerMonitorConfiguration server_monitor = new RemoteAgentServerMonitorConfiguration(server_string,
					1099, Proxy.NO_PROXY);
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(server_monitor);
			try {
				server_monitor.enable();
			} catch (Exception e) {
				Debug.log.out("Couldn't enable: " + server_string + ".", e);
	
				Throwable member_of_cause_chain = e;
	
				// Walks down the cause chain while each cause is an Exception, stopping at an
				// Error or at the end. For example, a RuntimeException wrapping an IOException
				// with message "refused" prints "(refused)".
				while (member_of_cause_chain.getCause() != null && member_of_cause_chain.getCause() instanceof Exception) {
					member_of_cause_chain = (Exception) member_of_cause_chain.getCause();
				}
	
				System.err.println("Couldn't enable: " + server_string + " (" + member_of_cause_chain.getMessage() + ").");
			}
		}
	}


	private static void fireTimeoutMonitor(final LoadProfile profile, final LoadtestController ltctrl, final Duration timeout,
			final boolean terminate_on_zero_users) {
	
		Debug.log.out("Timeout set to " + timeout.toString());
	
		final long start_time = System.currentTimeMillis();
		final long polling_interval = profile.getSamplePeriod();
		// Example: a sample period of 30000, used as milliseconds by the sleep below, gives
		// max(120000, 180000) = 180000 ms; a period of 10000 gives the 120000 ms floor.
		final long nonzero_timeout = Math.max(2 * 60 * 1000, polling_interval * 6); // At least 2 minutes or 6 sampling intervals.
	
		Runnable timeout_monitor = new Runnable() {
			@Override
			public void run() {
				long last_occurance_non_zero_users = System.currentTimeMillis();
	
				// Each pass sleeps one sample period, so checks happen at that rate; an
				// interruption is logged and the loop keeps going.
				loop: while (true) {
					try {
						Thread.sleep(polling_interval);
	
						// A finished test ends the monitor without halting anything.
						if (LoadtestController.getInstance().getStatus() == 0) {
							return;
						}
						if (terminate_on_zero_users && ltctrl.getActiveUsers() <= 0) {
							long duration_at_zero_users = System.currentTimeMillis() - last_occurance_non_zero_users;
							// At zero users the test is halted after nonzero_timeout only when the
							// status is 1, and after five times that in any status; with the
							// 120000 ms floor, that is 600000 ms.
							if (duration_at_zero_users > nonzero_timeout && ltctrl.getStatus() == 1) {
								System.err.println("Test is stalled at zero users for longer than 2 minutes (or 6 sampling intervals, whichever is longer).");
								break loop;
							}
							if (duration_at_zero_users > nonzero_timeout * 5) {
								System.err.println("Test is stalled at zero users for longer than 10 minutes (or 30 sampling intervals, whichever is longer).");
								break loop;
							}
						} else {
							// Any active user resets the zero-user clock.
							last_occurance_non_zero_users = System.currentTimeMillis();
						}
	
						// The overall limit counts from when this method was called, just after
						// controller.start().
						if (start_time + timeout.toMilliSeconds() < System.currentTimeMillis()) {
							System.err.println("Test has exceeded allowed time (--timeout).");
							break loop;
						}
					} catch (InterruptedException e) {
						Debug.log.out("Timeout monitor interrupted - ", e);
					}
				}
	
				// Reached only through a break, so halt is sent at most once, and only if the
				// controller is not already done.
				if (ltctrl.isDone() == false) {
					System.err.println("Forcing test to halt.");
					ltctrl.halt();
				}
			}
		};
	
		new Thread(timeout_monitor).start();
	}


	/**
	 * Null until an execute call reaches the point where the result is created.
	 */
	public LoadtestResult getResult() {
		return _result;
	}

}
