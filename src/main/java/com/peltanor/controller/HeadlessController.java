/*
 * Runs one headless load test at a time, from downloading its repository to publishing its report.
 * runTestConfiguration needs a ControllerConfiguration from setConfiguration first. It downloads
 * the source repository on a background thread, then calls startTest, which runs the test
 * asynchronously through HeadlessLoadtestExecutor; on success finishTest saves the results,
 * uploads them and an exported report to S3, and reports the URLs to the portal. Each stage
 * publishes progress through a shared ControllerStatusContainer, and problems gathered in one
 * ProblemReporter are committed as a run ends. On completion or failure the controller returns to
 * IDLE and the idle terminator is restarted.
 */
package com.peltanor.controller;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.net.HttpFileDownloader;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.aldelix.util.Debug;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.client.LoadtestStatus;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestConfiguration;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.commandline.HeadlessLoadtestExecutor;
import com.dalvinia.commandline.S3FileUploader;
import com.dalvinia.commandline.S3FolderUploader;
import com.dalvinia.commandline.TestReportSaver;
import com.dalvinia.commandline.TestResultSaver;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.support.SupportQuestions;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

@SuppressWarnings("unused")
public class HeadlessController {

	/**
	 * Lazily creates the shared instance under the class lock; demo status providers are set up
	 * only on that first creation.
	 */
	public static synchronized HeadlessController getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new HeadlessController();
			DemoStatus.setupDemoStatusProvidersForTesting();
		}
		return INSTANCE;
	}

	
	/**
	 * Calls init, so a new controller starts IDLE with no test, result, configuration or
	 * repository.
	 */
	public HeadlessController() {
		super();
		init();
	}

	/**
	 * Restores the empty starting state: status IDLE, loadtest status cleared, and test config,
	 * result, configuration and downloaded repository dropped. _problems, _reporter and _executor
	 * are left as they are.
	 */
	private void init() {
		_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
		_loadtest_status_container.reset();
		_test_config = null;
		_test_result = null;
		_config = null;
		_target_repo = null;
	}

	public void resetForTesting() {
		init();
	}

	/**
	 * Returns the folder that downloads and report exports go into, re-reading its path from
	 * SystemProperties when it has not been resolved yet or no longer exists on disk. mkdir
	 * creates only the last path segment, so a missing parent leaves the folder uncreated; that
	 * failure is only logged and the File is still returned.
	 */
	public File getDataFolder() {
		if (_data_folder == null || !_data_folder.exists()) {
			_data_folder = new File(SystemProperties.getInstance().getHeadlessControllerDataFolder());
			if (!_data_folder.exists()) {
				if (!_data_folder.mkdir()) {
					Debug.log.out("HeadlessController.setupDataFolder() - Unable to create folder: " + _data_folder.getAbsolutePath());
				}
			}
		}
		return _data_folder;
	}


	public ControllerStatusContainer getStatusContainer() {
		return _controller_status_container;
	}

	public LoadtestStatusContainer getLoadtestStatusContainer() {
		return _loadtest_status_container;
	}

	public ControllerStatus getStatus() {
		return _controller_status_container.getStatus();
	}

	public void setStatus(ControllerStatus status) {
		_controller_status_container.setStatus(status);
	}

	/**
	 * Starts a run only if a configuration has been set and the controller is IDLE. Returns true
	 * once the background download has been launched, not when the test succeeds. Otherwise
	 * returns false, and when the controller is busy it also commits a problem to this test's
	 * results location.
	 */
	public boolean runTestConfiguration(final HeadlessControllerTestConfiguration configuration) throws IllegalStateException {
		
		if (_config == null) { // a ControllerConfiguration must have been provided via the setConfiguration() api
			return false;
		}
		
		if (getStatus().getState().equals(ControllerState.IDLE)) {
			// A new ProblemReporter per run, aimed at the results path for this org and test
			// configuration; the download thread, the future callbacks and finishTest all record
			// into this one field.
			_problems = new ProblemReporter(_config, S3Path.orgAndTestConfig(configuration).results());
			// The idle terminator is paused for the whole run and restarted by each path that goes
			// back to IDLE.
			IdleControllerTerminator.getInstance().stop();
			_controller_status_container.setStatus(new ControllerStatus(ControllerState.LOADING_REPO));
			
			_target_repo = null;

			final URL repo_url = S3Path.toSourceRepository(configuration).asURL();
			// The substring starts at the last "/", so the name keeps its leading slash: a URL
			// ending in /repo1 gives "/repo1", which new File(folder, name) still places inside
			// the data folder.
			final String filename = repo_url.toString().substring(repo_url.toString().lastIndexOf("/"));

			// Downloading on a separate thread lets this method return at once; the state stays
			// LOADING_REPO until this thread sets it back.
			new Thread() {
				public void run() {
					try {
						File file = new File(getDataFolder(), filename);
						
						HttpFileDownloader downloader = new HttpFileDownloader(repo_url, new FileOutputStream(file));
						// Up to three attempts are made before download throws.
						downloader.setAttemptLimit(3);
						try {
							downloader.download();
						}
						catch (IOException io) {
							Debug.log.out("HeadlessController.run() - the download failed for repository: " + repo_url + ", exception was: " + io.getMessage());
							_problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1, "Could not download file: " + repo_url.toString() + " due to " + io.getMessage()));
							_problems.commit();
							IdleControllerTerminator.getInstance().start();
							_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
							return;
						}
						
						// Both fields are set only after a completed download; startTest checks
						// _test_config and uses _target_repo's path.
						_test_config = configuration;
						_target_repo = file;

						// startTest requires IDLE, so the state is moved back from LOADING_REPO
						// just before calling it.
						_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
						startTest(); // this will start the test asynchronously
					}
					catch (Exception ex) {
						_problems.addProblem(ex);
						Debug.log.out("HeadlessController.run()", ex);
						IdleControllerTerminator.getInstance().start();
						_test_config = null;
						_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
					}
				}
			}.start();
			return true;
		}
		else {
			// A separate reporter is used here so the running test's _problems is not replaced.
			ProblemReporter problems = new ProblemReporter(_config, S3Path.orgAndTestConfig(configuration).results());
			problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1, "Can not start a new test on a controller already running one."));
			problems.commit();
			Debug.log.out("HeadlessController.run() - Run failed since the controller is not idle.");
			return false;
		}
	}
	
	/**
	 * Throws IllegalStateException unless the controller is IDLE and a test configuration is
	 * loaded. It reports a starting timestamp, registers the progress listener and starts the
	 * executor asynchronously; the future's callbacks then end the run through finishTest or
	 * reset.
	 */
	public void startTest() throws IllegalStateException {
		if (!getStatus().getState().equals(ControllerState.IDLE)) {
			throw new IllegalStateException("Test can only be started while controller is in the IDLE state.");
		}
		if (_test_config == null) {
			throw new IllegalStateException("No test configuration provided...unable to start anything.");
		}

		// reporting the "starting test" timestamp
		_reporter = new TestResultReporter(getConfiguration());
		// The result record carries the org, test config and temporary key from the configuration;
		// later reports mutate and resend this same object.
		_test_result = new HeadlessControllerTestResult()
				.setOrgId(_test_config.getOrgId())
				.setTestConfigId(_test_config.getTestConfigId())
				.setStartingTimestamp(System.currentTimeMillis())
				.setTemporaryKey(_test_config.getTemporaryKey());
		_reporter.reportTestResultToPortal(_test_result, TestResultReporter.Priority.NORMAL);

		_controller_status_container.setStatus(new ControllerStatus(ControllerState.STARTING_TEST));
		// This listener removes itself once a finishing event reaches 100%, and the callbacks below
		// remove it when the run ends, so a run that fails or stops short leaves none behind.
		final TestProgresslistener progress_listener = new TestProgresslistener();
		LoadtestController.getInstance().addListener(progress_listener);

		// The downloaded repository path is the only input taken from this controller; the other
		// arguments are fixed nulls and true flags.
		HeadlessLoadtestExecutor.Parameters parameters = 
				new HeadlessLoadtestExecutor.Parameters(
						_target_repo.getAbsolutePath(),
						null, null, null, null, true, true);

		_executor = new HeadlessLoadtestExecutor();
		ListenableFuture<HeadlessLoadtestExecutor.Result> future = _executor.executeAsync(parameters);

		Debug.log.out("Loadtest.start(): requested test start.");

		// Register the callback
		Futures.addCallback(future, new FutureCallback<HeadlessLoadtestExecutor.Result>() {

			// On failure the problem is committed and reset returns the controller to IDLE without
			// uploading anything.
			@Override
			public void onFailure(Throwable t) {
				LoadtestController.getInstance().removeListener(progress_listener);
				Debug.log.out("Loadtest.start - onFailure()", t);
				_problems.addProblem(t);
				_problems.commit();
				reset();
			}

			// finishTest runs synchronously inside this callback, including its uploads and
			// trailing sleep.
			@Override
			public void onSuccess(HeadlessLoadtestExecutor.Result result) {
				LoadtestController.getInstance().removeListener(progress_listener);
				finishTest(result);
			}
		});
	}
	
	/**
	 * Runs the post-test steps in order: save the results repository next to the downloaded one,
	 * upload it, export the report into the data folder, upload that folder, then publish the
	 * index.html URL in the status and to the portal. A throwable at any step stops the rest,
	 * marks the terminator with a problem and flags the instance for human attention; either way
	 * problems are committed and the controller is reset to IDLE.
	 */
	public void finishTest(HeadlessLoadtestExecutor.Result result) {
		try {

			File results_file = WptRepository.generateWptFilepathForTestResult(_target_repo.getParentFile(), result._test_result);
			new TestResultSaver(result._repository, result._test_result, results_file).execute();
			// The repository is closed only after TestResultSaver has written it out.
			result._repository.close();
			System.out.println("Repository saved.");

			S3Path s3results = S3Path.toResultsRepository(_test_config, results_file);
			Debug.log.out("HeadlessController.run() - Starting test file upload to " + s3results + "...");
			_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading test results"));

			S3FileUploader.UploadResults upload_results = 
					new S3FileUploader(
							new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()),
							s3results.getBucketName(),
							s3results.asS3Key(),
							results_file)
					.execute();
			// Each S3 path is recorded on the ProblemReporter as soon as its upload succeeds, so a
			// later failure still reports what was already published.
			_problems.setResultsPath(s3results);
			Debug.log.out("HeadlessController.run() - test results file upload complete.");
			// Only the first put result's MD5 is logged.
			Debug.log.out("HeadlessController.run() - MD5 = " + upload_results._aws_put_results[0].getContentMd5());
			// Reports that carry a published URL use CRITICAL priority; the progress heartbeats
			// use NORMAL.
			_reporter.reportTestResultToPortal(_test_result.setRepositoryUrl(s3results.asURL().toString()), TestResultReporter.Priority.CRITICAL);
			
			
			Debug.log.out("HeadlessController.run() - Preparing for report export");
			
			_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report"));
			S3Path s3report = S3Path.toReportDirectory(_test_config, results_file);
			
			_problems.setDiagnosticLogPath(s3report);

			String name = results_file.getName().substring(0, results_file.getName().lastIndexOf("."));

			// The report is exported into a subfolder of the data folder named after the last
			// segment of the S3 report path, so the local folder and the uploaded directory share
			// that name.
			File folder = new File(_data_folder, s3report.last());
			
			TestReportSaver saver = new TestReportSaver(result._test_result, folder);
			saver.setListener(new TestReportSaver.Listener() {
				
				@Override
				public void progressUpdate(int percent) {
					Debug.log.out("HeadlessController.run() - report export progress update: " + percent + "%");
					_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report", percent));
				}
			});
			saver.execute();
			// Sets 100 after execute returns, whatever percentage the saver last reported.
			_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report", 100));
			Debug.log.out("HeadlessController.run() - report export is complete.");
			
			Debug.log.out("HeadlessController.run() - Starting report upload to " + s3report.toString() + " ...");
			_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report"));
			
			S3FolderUploader s3_uploader = new S3FolderUploader(
					_config.getAccessKey(), _config.getSecretKey(),
					s3report.getBucketName(),
					s3report.asS3Key(),
					folder);
			s3_uploader.addListener(new S3FolderUploader.Listener() {
				@Override
				public void progressUpdate(int percent_complete) {
					_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report", percent_complete));
				}
			});
			s3_uploader.execute();
			
			// TODO: put the code below inside the above callback? order it in a way that it will get called last???
			Debug.log.out("HeadlessController.run() - report upload is complete.");

			// finally, point the controller to the new report
			S3Path report_url = s3report.append("index.html");
			Debug.log.out("HeadlessController.run() - Test report is now available at: " + report_url);
			ControllerStatus status = new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Complete", 100);
			
			_problems.setReportPath(report_url);
			
			status.setReportUrl(report_url.asURL().toString());
			_controller_status_container.setStatus(status);
			
			_reporter.reportTestResultToPortal(_test_result.setReportUrl(report_url.asURL().toString()), TestResultReporter.Priority.CRITICAL);

		}
		catch (Throwable ex) {
			Debug.log.out("HeadlessController.run()", ex);
			_problems.addProblem(ex);
			IdleControllerTerminator.getInstance().problem();
			SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention();
		}
		finally {
			// Commit and reset run after success or failure, so the controller ends IDLE with the
			// terminator running.
			_problems.commit();
			reset();
		}

		try {
			// The sleep comes after reset, so the controller is already IDLE while this thread
			// waits.
			Thread.sleep(10*1000); // pause ten seconds before returning
		} catch (InterruptedException ignore) { }
	}
	
	/**
	 * Performs the same upload-and-report steps on its own thread, starting from an already saved
	 * repository file. It uses one S3 client directly with every object granted read to all users,
	 * and builds the report from the executor's result with ReportExporter.
	 */
	public void finishTestOld(final File saved_repository) {
		_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Saving the test results"));

		// Upload results to S3
		// Generate the report
		// Upload the report to S3
		// Upload results to PeltaNorPortal
		// Report to the controller

		new Thread() {

			public void run() {
				AmazonS3Client s3_client = null;
				
				final AccessControlList s3_acl = new AccessControlList();
				s3_acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);

				try {

					S3Path s3report = S3Path.toReportDirectory(_test_config, saved_repository);
					_problems.setDiagnosticLogPath(s3report);

					S3Path s3results = S3Path.toResultsRepository(_test_config, saved_repository);
					Debug.log.out("HeadlessController.run() - Starting test file upload to " + s3results + "...");
					_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading test results"));
					
					s3_client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));
					PutObjectResult result = s3_client.putObject(new PutObjectRequest(s3results.getBucketName(), s3results.asS3Key(), saved_repository).withAccessControlList(s3_acl));
					_problems.setResultsPath(s3results);
					Debug.log.out("HeadlessController.run() - test file upload complete.");
					_reporter.reportTestResultToPortal(_test_result.setRepositoryUrl(s3results.asURL().toString()), TestResultReporter.Priority.CRITICAL);
					Debug.log.out("HeadlessController.run() - MD5 = " + result.getContentMd5());

					_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report"));
					Debug.log.out("HeadlessController.run() - Preparing for report export");
					// The report is built from _executor.getResult(), so startTest must have
					// created the executor.
					ReportExportConfig config = new ReportExportConfig(new LoadtestReport2(_executor.getResult()));
					config._destination = new File(_data_folder, s3report.last());
					// mkdir also returns false when the folder already exists; the method then
					// returns early, but the finally block still commits and resets.
					if (!config._destination.mkdir()) {
						Debug.log.out("HeadlessController.run() - Unable to create folder for report!");
						return;
					}
					config._name = s3report.last();

					ReportExporter exporter = new ReportExporter(config);

					Debug.log.out("HeadlessController.run() - Starting report export to " + config._destination.getPath() + "...");
					while (exporter.hasMoreWork()) {
						// The percentage is taken before each work step with integer division,
						// e.g. 3 of 12 units done gives 25; the loop itself never reports 100.
						int percent = exporter.workDone() * 100 / exporter.workToDo();
						Debug.log.out("HeadlessController.run() - report export progress update: " + percent + "%");
						_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report", percent));
						exporter.doWork();
					}
					Debug.log.out("HeadlessController.run() - report export is complete.");

					// at this point we can assume the report was generated, go ahead and upload it
					
					Debug.log.out("HeadlessController.run() - Starting report upload to " + s3report.toString() + " ...");
					_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report"));
					// listFiles returns null when the folder cannot be listed, and then nothing is
					// uploaded.
					File[] report_files = config._destination.listFiles();
					if (report_files != null) {
						for (int i = 0; i < report_files.length; i++) {
							File report_file = report_files[i];
							s3_client.putObject(new PutObjectRequest(s3report.getBucketName(), s3report.append(report_file).asS3Key(), report_file).withAccessControlList(s3_acl));
							// For example, after the third of eight files 100 * 3 / 8 gives 37.
							int percent = 100 * (i + 1) / report_files.length;
							_controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report", percent));
						}
					}
					Debug.log.out("HeadlessController.run() - report upload is complete.");

					// finally, point the controller to the new report
					S3Path report_url = s3report.append("index.html");
					Debug.log.out("HeadlessController.run() - Test report is now available at: " + report_url);
					ControllerStatus status = new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Complete", 100);
					
					_problems.setReportPath(report_url);
					
					status.setReportUrl(report_url.asURL().toString());
					_controller_status_container.setStatus(status);
					
					_reporter.reportTestResultToPortal(_test_result.setReportUrl(report_url.asURL().toString()), TestResultReporter.Priority.CRITICAL);

				}
				catch (Throwable ex) {
					Debug.log.out("HeadlessController.run()", ex);
					_problems.addProblem(ex);
					IdleControllerTerminator.getInstance().problem();
					SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention();
				}
				finally {
					_problems.commit();
					// The client is shut down only if it was created before a failure.
					if (s3_client != null) {
						s3_client.shutdown();
					}
					reset();
				}

				try {
					Thread.sleep(10*1000); // pause ten seconds before returning
				} catch (InterruptedException ignore) { }
			}
		}.start();
	}

	/**
	 * Returns to IDLE, restarts the idle terminator and drops the test configuration so a new
	 * runTestConfiguration is accepted; the result, repository and reporters are kept.
	 */
	private void reset() {
		_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
		IdleControllerTerminator.getInstance().start();
		_test_config = null;
	}

	/**
	 * Stores the configuration first, so it stays set even when this returns false. It replaces
	 * all stored cloud account configurations with ones built from the given keys, then imports
	 * the license if one is given; returns false if either step fails.
	 */
	public boolean setConfiguration(ControllerConfiguration  config) {
		_config = config;
		try {
			CloudAccountConfiguration.deleteConfigurations(CloudAccountConfiguration.readConfigurations());
			CloudAccountConfiguration.saveConfigurations(
					CloudAccountConfiguration.createConfigurations(_config.getAccessKey(), _config.getSecretKey()));
		}
		catch (IOException io) {
			Debug.log.out("failed to set up cloud accounts - ", io);
			return false;
		}

		if (_config.getLicense() != null) {
			try {
		        PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(_config.getLicense()));
			}
			catch (Exception ex) {
				Debug.log.out("HeadlessController.setConfiguration() - unable to import the license", ex);
				return false;
			}
		}
		return true;
	}

	public ControllerConfiguration getConfiguration() {
		return _config;
	}

	/**
	 * Turns loadtest process events into controller status, feeds the loadtest status container,
	 * and sends a heartbeat to the portal on every event.
	 */
	class TestProgresslistener implements iProcessListener {

		@Override
		public void update(ProcessEvent event) {

			// Update the controller status (event types: 0 = started, 1 = running, 2 = finishing)
			if (event.getType() == ProcessEvent.STARTING) {
				_controller_status_container.setStatus(createControllerStatus(ControllerState.STARTING_TEST, event, null));

				// The loadtest status container subscribes to the active test plan when the test
				// starts and unsubscribes when stopping reaches 100%.
				SteppedLiveTestPlanHarness testplan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
				if (testplan != null) {
					testplan.addListener(_loadtest_status_container);
				}

			} else if (event.getType() == ProcessEvent.RUNNING) {
				_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, event, null));
				// update reads back the status just set, so the two containers reflect the same
				// event.
				_loadtest_status_container.update(_controller_status_container.getStatus(), LoadtestController.getInstance());

			} else if (event.getType() == ProcessEvent.STOPPING) {
				String label = null;
				// A null or blank stopping message is replaced by a fixed label; a non-blank
				// message is used as given.
				if (event.getMessage() == null || event.getMessage().trim().length() == 0) { label = "Waiting for users to finish"; }

				_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, event, label));
				_loadtest_status_container.update(_controller_status_container.getStatus(), LoadtestController.getInstance());

				if(event.getPercentFinished()==100) {
					LoadtestController.getInstance().removeListener(this);

					SteppedLiveTestPlanHarness testplan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
					if (testplan != null) {
						testplan.removeListener(_loadtest_status_container);
					}
				}
			}

			// Runs for every event, including types not matched above, refreshing the ongoing
			// timestamp and the active user count.
			_reporter.reportTestResultToPortal(_test_result.touchOngoingTimestamp().setNumberOfUsers(LoadtestController.getInstance().getActiveUsers()), TestResultReporter.Priority.NORMAL);
		}

		/**
		 * Builds a status carrying the event's percent; the label is the override, else the event
		 * message, else an empty string, so it is never null.
		 */
		private ControllerStatus createControllerStatus(ControllerState state, ProcessEvent event, String label_override) {
			ControllerStatus status = new ControllerStatus(state);
			status.setTestProgressPercent(event.getPercentFinished());
			if  (label_override == null) {
				label_override = event.getMessage();
			}
			status.setTestProgressLabel(label_override == null ? "" : label_override);
			return status;
		}
	}

// Return the Loadtest Status
	public LoadtestStatus getLoadtestStatus() {
		return _loadtest_status_container.getStatus();
	}

	public HeadlessControllerTestConfiguration getTestConfiguration() {
		return _test_config;
	}

	public ProblemReporter getProblems() {
		return _problems;
	}

	/**
	 * Created per run in startTest; the progress listener and finishTest send portal reports
	 * through it.
	 */
	private TestResultReporter _reporter;
	private static HeadlessController INSTANCE;

	/**
	 * Resolved lazily by getDataFolder; finishTest and finishTestOld read the field directly.
	 */
	private File _data_folder;
	private ControllerStatusContainer _controller_status_container = new ControllerStatusContainer();
	private LoadtestStatusContainer _loadtest_status_container = new LoadtestStatusContainer();
	/**
	 * Set only after a completed download and cleared by init, reset and some failures; startTest
	 * refuses to run while it is null.
	 */
	private HeadlessControllerTestConfiguration _test_config = null;
	private HeadlessControllerTestResult _test_result = null;

	/**
	 * Set by setConfiguration; runTestConfiguration will not start while it is null, and its keys
	 * are used for every S3 upload.
	 */
	private ControllerConfiguration _config = null;
	private HeadlessLoadtestExecutor _executor;
	/**
	 * Replaced when each idle run begins; init does not clear it.
	 */
	private ProblemReporter _problems;
	
	/**
	 * Local copy of the downloaded repository; cleared when a new run starts and by init.
	 */
	private File _target_repo = null;
	
}
