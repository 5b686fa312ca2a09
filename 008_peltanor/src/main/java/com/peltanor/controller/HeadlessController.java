/*
 * Runs one load test at a time for a remote portal. runTestConfiguration downloads the test
 * repository on a background thread, and startTest launches it through HeadlessLoadtestExecutor.
 * TestProgresslistener turns engine events into controller and load test status, and finishTest
 * uploads the results repository and an exported report to S3 before returning to IDLE. The state
 * held in _controller_status_container gates each step: every step checks or sets it, and the
 * download thread must restore IDLE before it calls startTest. _test_config, _test_result,
 * _reporter and _problems are shared by these threads for the duration of one test, and the idle
 * terminator is stopped while a test runs and restarted by reset.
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
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.support.SupportQuestions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class HeadlessController
{
    /**
     * Kept so that finishTest can read the finished test's result when it builds the report.
     */
    private HeadlessLoadtestExecutor _executor;
    private TestResultReporter _reporter;
    private ProblemReporter _problems ;

	/**
	 * Set by the synchronized getInstance; the constructor is public, so instances built directly
	 * bypass it and skip the demo status setup.
	 */
	private static HeadlessController INSTANCE;
	private File _data_folder;
	
	private ControllerStatusContainer _controller_status_container = new ControllerStatusContainer();
	private LoadtestStatusContainer _loadtest_status_container = new LoadtestStatusContainer();

    /**
     * Per-test state: _test_config and _target_repo are set when the repository download succeeds,
     * and _test_result by startTest; init clears all of them, while reset clears only
     * _test_config.
     */
    private HeadlessControllerTestConfiguration _test_config = null;
    private HeadlessControllerTestResult _test_result = null;
    /**
     * Holds the access and secret keys used for the S3 uploads; runTestConfiguration refuses to
     * start anything until setConfiguration has stored it.
     */
    private ControllerConfiguration _config = null;
    private File _target_repo = null;
	
    public static synchronized HeadlessController getInstance()	{
        if ( INSTANCE == null )  {
            INSTANCE = new HeadlessController();
            // Runs only when the instance is first created, so the demo status providers are set
            // up once through this path.
            DemoStatus.setupDemoStatusProvidersForTesting();
        }
        return INSTANCE;
    }

    public HeadlessController() {
        init();
    }

    /**
     * Resetting the load test container also replaces its dispatcher, so any listeners added to it
     * earlier are dropped.
     */
    private void init() {
    	_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
    	_loadtest_status_container.reset();

        _test_config = null;
        _test_result = null;
        _config = null;
        _target_repo = null;   	
    }
    
    // Reset the controller for testing.
    public void resetForTesting() { init(); }
    
    public File getDataFolder() {
        // The folder is looked up again if it was never resolved or has been deleted since. mkdir
        // creates only the last path element, so a missing parent leaves the folder uncreated;
        // that failure is only logged, and the non-existent File is still returned.
        if( _data_folder == null || ! _data_folder.exists() ) {
            _data_folder = new File(SystemProperties.getInstance().getHeadlessControllerDataFolder());
            if( !_data_folder.exists()&& ! _data_folder.mkdir() )
                Debug.log.out("HeadlessController.setupDataFolder() - Unable to create folder: " + _data_folder.getAbsolutePath());
        }
        return _data_folder;
    }

    public ControllerStatusContainer getStatusContainer()	{ return _controller_status_container; }
    public LoadtestStatusContainer getLoadtestStatusContainer()	{ return _loadtest_status_container; }

    public ControllerStatus getStatus() {
        return _controller_status_container.getStatus();
    }

    public void setStatus(ControllerStatus status) {
    	_controller_status_container.setStatus(status);
    }

    /**
     * Returns false with no side effects when no configuration is set or the controller is not
     * IDLE. Otherwise it returns true at once, before the download finishes, so true does not mean
     * the test started. Failures in the download thread are logged, recorded when a
     * ProblemReporter from an earlier test exists, and end with _test_config cleared and the state
     * back at IDLE.
     */
    public boolean runTestConfiguration(final HeadlessControllerTestConfiguration configuration) throws IllegalStateException {
        if(_config == null)
            return false;

        if(!getStatus().getState().equals(ControllerState.IDLE))
            return false;

        // Stop the idle terminator and start a new test...
        IdleControllerTerminator.getInstance().stop();

        // Leaving IDLE here makes a second call return false while the download is still pending.
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.LOADING_REPO));

        _target_repo = null;
        final URL repo_url = S3Path.toSourceRepository(configuration).asURL();
        // lastIndexOf keeps the slash, so a URL ending in /repos/run.zip gives /run.zip;
        // File(parent, child) still resolves that name inside the data folder.
        final String filename = repo_url.toString().substring(repo_url.toString().lastIndexOf("/"));
        new Thread() { public void run() {

            try {
                File file = new File(getDataFolder(), filename);
                if( new HttpFileDownloader(repo_url, new FileOutputStream(file)).download() ) {
                    _test_config = configuration;
                    _target_repo = file;
                    // startTest throws unless the state is IDLE, so LOADING_REPO must be cleared
                    // before the call; the return then skips the cleanup below.
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
                    startTest();
                    return;
                }
                else Debug.log.out("HeadlessController.run() - the download failed for repository: " + repo_url);
            }
            catch(Exception e) { if (_problems != null) _problems.addProblem(e); Debug.log.out("HeadlessController.run()", e); }

            // Reached after a failed download or any exception, including one thrown by startTest.
            _test_config = null;
            _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
    	}}.start();

        return true;
    }

    /**
     * Requires IDLE and a stored test configuration, which runTestConfiguration's download thread
     * provides. It creates a fresh reporter and problem reporter for this test, reports the start
     * to the portal, and launches the test asynchronously. The callback then either records the
     * failure and resets, or hands the saved repository to finishTest.
     */
    public void startTest() throws IllegalStateException {
        if(! getStatus().getState().equals(ControllerState.IDLE))
            throw new IllegalStateException("Test can only be started while controller is in the IDLE state.");

        if(_test_config == null)
            throw new IllegalStateException("No test configuration provided...unable to start anything.");

        _reporter = new TestResultReporter(getConfiguration());
        _problems = new ProblemReporter(_config, S3Path.orgAndTestConfig(_test_config).results());

        // _test_result is created inside the argument, and that same object is later updated with
        // progress, the repository URL and the report URL.
        _reporter.reportTestResultToPortal(
                _test_result = new HeadlessControllerTestResult()
                    .setOrgId(_test_config.getOrgId())
                    .setTestConfigId(_test_config.getTestConfigId())
                    .setStartingTimestamp(System.currentTimeMillis())
                    .setTemporaryKey(_test_config.getTemporaryKey()),
            TestResultReporter.Priority.NORMAL);

        _controller_status_container.setStatus(new ControllerStatus(ControllerState.STARTING_TEST));

        // Registered before execution begins and removed in both callbacks; it also removes itself
        // when an event reports 100 percent finished, so removal may run twice.
        final TestProgresslistener progress_listener = new TestProgresslistener();
        LoadtestController.getInstance().addListener(progress_listener);
        HeadlessLoadtestExecutor.Parameters parameters = new HeadlessLoadtestExecutor.Parameters(_target_repo.getAbsolutePath(), null, null, null, null, null, null, true, true);

        _executor = new HeadlessLoadtestExecutor();
        ListenableFuture<File> future = _executor.executeAsync(parameters);
        Debug.log.out("Loadtest.start(): requested test start.");

        Futures.addCallback(future, new FutureCallback<File>() {
            public void onFailure(Throwable t) {
                Debug.log.out("Loadtest.start - onFailure()", t);
                LoadtestController.getInstance().removeListener(progress_listener);
                _problems.addProblem(t);
                _problems.commit();
                // reset returns the state to IDLE and restarts the idle terminator without running
                // finishTest.
                reset();
            }

            public void onSuccess(File saved_repository) {
                LoadtestController.getInstance().removeListener(progress_listener);
                finishTest(saved_repository);
            }
        });
    }

    /**
     * Runs the uploads and report generation on a new thread and returns at once, with the state
     * already UPLOADING_RESULTS. The order is: set the diagnostic log path, upload the saved
     * repository, report its URL to the portal, export the report locally, upload each exported
     * file, then publish the index.html URL in the status and to the portal. Whatever happens,
     * finally commits the problem report, shuts down the S3 client and resets to IDLE.
     */
    public void finishTest(final File saved_repository) {
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Saving the test results"));

        new Thread() {
            public void run() {
                AmazonS3Client s3_client = null;
                // Every object uploaded below carries this ACL, which grants Read to the AllUsers
                // group.
                AccessControlList acl = new AccessControlList();
                acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);

                try {
                    // upload the loadtest repo to the server
                    S3Path report_path = S3Path.toReportDirectory(_test_config, saved_repository);
                    // Set before any upload, so it is already in place when a failure is committed
                    // in finally.
                    _problems.setDiagnosticLogPath(report_path);

                    S3Path remote_repository_path = S3Path.toResultsRepository(_test_config, saved_repository);
                    Debug.log.out("HeadlessController.run() - Starting test file upload to " + remote_repository_path+ "...");
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading test results"));

                    s3_client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));
                    PutObjectResult por = s3_client.putObject( new PutObjectRequest(remote_repository_path.getBucketName(), remote_repository_path.asS3Key(), saved_repository).withAccessControlList(acl) );
                    // Recorded only after putObject returns, so a failed upload leaves no results
                    // path in the problem report.
                    _problems.setResultsPath(remote_repository_path);

                    Debug.log.out("HeadlessController.run() - test file upload complete.");

                    // now that the upload is complete, report the upload to the web portal
                    _reporter.reportTestResultToPortal(
                            _test_result.setRepositoryUrl(remote_repository_path.asURL().toString()),
                            TestResultReporter.Priority.CRITICAL);
                    Debug.log.out("HeadlessController.run() - MD5 = " + por.getContentMd5());

                    // now that the upload is complete, generate a report based on these test results
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report"));
                    Debug.log.out("HeadlessController.run() - Preparing for report export");
                    // Builds the report from the executor's in-memory result, not from the
                    // uploaded file.
                    ReportExportConfig config = new ReportExportConfig(new LoadtestReport2(_executor.getResult()));

                    // Uses the _data_folder field directly, so it relies on getDataFolder having
                    // resolved it during the download.
                    config._destination = new File(_data_folder, report_path.last());
                    // mkdir also returns false when the folder already exists. The return still
                    // runs finally, so the problem report is committed and the controller reset,
                    // but no report is uploaded.
                    if( !config._destination.mkdir() ) {
                        Debug.log.out("HeadlessController.run() - Unable to create folder for report!");
                        return;
                    }
                    config._name = report_path.last();
                    ReportExporter exporter = new ReportExporter(config);

                    Debug.log.out("HeadlessController.run() - Starting report export to " + config._destination.getPath()  + "...");
                    while(exporter.hasMoreWork()){
                        // Integer percentage of the work done before this step: 3 of 8 units gives
                        // 300/8 = 37.
                        int progress_pct = exporter.workDone()*100/exporter.workToDo();

                        Debug.log.out("HeadlessController.run() - report export progress update: " + progress_pct + "%");
                        _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report", progress_pct));
                        exporter.doWork();
                    }
                    Debug.log.out("HeadlessController.run() - report export is complete.");

                    // now that the report is generated, upload it to the reports address.
                    Debug.log.out("HeadlessController.run() - Starting report upload to " + report_path.toString()+ " ...");
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report"));

                    // Only the top-level entries of the export folder are uploaded, each keyed
                    // under the report path by appending the file.
                    File[] files = config._destination.listFiles();
                    if(files != null)
                        for(int index=0; index < files.length; index++) {
                            File file = files[index];
                            s3_client.putObject( new PutObjectRequest(report_path.getBucketName(), report_path.append(file).asS3Key(), file).withAccessControlList(acl) );
                            // Computed after each upload, so 3 files give 33, 66 and 100.
                            int progress_pct = ((index+1)*100)/files.length;
                            _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report", progress_pct));
                        }
                    Debug.log.out("HeadlessController.run() - report upload is complete.");

                    S3Path report_path_index_html = report_path.append("index.html");
                    Debug.log.out("HeadlessController.run() - Test report is now available at: " + report_path_index_html );

                    // The state stays UPLOADING_RESULTS, with the label Complete and 100 percent,
                    // until reset in finally sets IDLE.
                    ControllerStatus finished_status = new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Complete", 100);
                    _problems.setReportPath(report_path_index_html);

                    finished_status.setReportUrl(report_path_index_html.asURL().toString());
                    _controller_status_container.setStatus(finished_status);

                    _reporter.reportTestResultToPortal(
                            _test_result.setReportUrl(report_path_index_html.asURL().toString()),
                            TestResultReporter.Priority.CRITICAL);
                }
                catch ( Throwable e ) {
                    // Any failure also marks the idle terminator as having a problem, which keeps
                    // its allowTermination false, and flags the instance as needing human
                    // attention.
                    Debug.log.out("HeadlessController.run()", e);
                    _problems.addProblem(e);
                    IdleControllerTerminator.getInstance().problem();
                    SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention();
                }
                finally {
                    _problems.commit();

                    // Null when the failure happened before the client was created.
                    if(s3_client != null)
                        s3_client.shutdown();

                    reset();
                }

                // Keeps the thread alive ten seconds after the controller is back at IDLE; an
                // interrupt just cuts the wait short.
                try{ Thread.sleep(10000L); } catch (InterruptedException ignored) {}
            }
        }.start();
    }

    /**
     * Clears only _test_config. _test_result, _reporter, _problems and _executor stay until the
     * next startTest replaces them, so getProblems still returns the last test's reporter.
     */
    private void reset()
    {
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
        IdleControllerTerminator.getInstance().start();
        _test_config = null;
    }

    /**
     * The configuration is stored before the cloud accounts are rewritten, so it stays set even
     * when this returns false. All saved cloud account configurations are deleted and replaced by
     * ones created from this configuration's keys.
     */
    public boolean setConfiguration(ControllerConfiguration configuration) {
        _config = configuration;

        try {
            CloudAccountConfiguration.deleteConfigurations(CloudAccountConfiguration.readConfigurations());
            CloudAccountConfiguration.saveConfigurations(CloudAccountConfiguration.createConfigurations(configuration.getAccessKey(), configuration.getSecretKey()));
            return true;
        }
        catch (IOException e) {
            Debug.log.out("failed to set up cloud accounts - ", e);
           return false;
        }
    }

    public ControllerConfiguration getConfiguration() {
        return _config;
    }
    
    public LoadtestStatus getLoadtestStatus() {
    	return _loadtest_status_container.getStatus();
    }

    public void setLoadtestStatus(LoadtestStatus status) {
    	_loadtest_status_container.setStatus(status);
    }

    public HeadlessControllerTestConfiguration getTestConfiguration() {
        return _test_config;
    }

    public ProblemReporter getProblems() {
        return _problems;
    }

    /**
     * Translates engine events into controller status. Type 0 sets STARTING_TEST and attaches the
     * load test container to the active stepped plan. Type 1 sets RUNNING_TEST and refreshes the
     * time texts. Type 2 sets RUNNING_TEST with a progress message and detaches everything at 100
     * percent. Other types change no status but are still reported to the portal.
     */
    class TestProgresslistener implements iProcessListener {
        public void update(ProcessEvent event)    {
            if (event.getType() == 0) {
            	_controller_status_container.setStatus(createControllerStatus(ControllerState.STARTING_TEST, event, null));
                // The cast expects the active plan to be a SteppedLiveTestPlanHarness; a null plan
                // means there is nothing to attach to.
                SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
                if (plan != null)
                	plan.addListener(_loadtest_status_container);
            }
            else if (event.getType() == 1) {
            	_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, event, null));
            	// Passes the status just set, so the container sees RUNNING_TEST and fills in the
            	// elapsed and duration texts.
            	_loadtest_status_container.update(_controller_status_container.getStatus(), LoadtestController.getInstance());
            }
            else if (event.getType() == 2) {
                String message = null;
                // Only a null or whitespace-only event message is replaced; when message stays
                // null, createControllerStatus uses the event's own message.
                if(event.getMessage() == null || event.getMessage().trim().length() == 0)
                	message = "Waiting for users to finish";
            	_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, event, message));

                if(event.getPercentFinished() == 100) {
                    // Remove the process listener once the test has finished.
                    LoadtestController.getInstance().removeListener(this);

                    // There may be no active test plan; only detach when one is present.
                    SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
                    if (plan != null)
                    	plan.removeListener(_loadtest_status_container);
                }
            }

            // Report progress to the portal on every event.
            _reporter.reportTestResultToPortal(
                _test_result.touchOngoingTimestamp().setNumberOfUsers(LoadtestController.getInstance().getActiveUsers()),
                TestResultReporter.Priority.NORMAL);
       	}

        /**
         * An explicit message wins over the event's message, and a missing one becomes an empty
         * label, so the label is never null.
         */
        private ControllerStatus createControllerStatus(ControllerState state, ProcessEvent event, String message) {
            ControllerStatus status = new ControllerStatus(state);
            status.setTestProgressPercent(event.getPercentFinished());
            if (message == null) message = event.getMessage();
            status.setTestProgressLabel(message != null ? message : "");
            return status;
        }
    }
}
