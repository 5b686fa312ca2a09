/*
 * Runs one load test at a time on this controller. runTestConfiguration downloads the test's
 * source repository on a background thread, startTest runs a HeadlessLoadtestExecutor on it, and
 * finishTest uploads the saved results and an exported report to S3 on another thread before reset
 * returns the controller to IDLE. Progress is published through a ControllerStatusContainer whose
 * state moves through LOADING_REPO, IDLE, STARTING_TEST, RUNNING_TEST and UPLOADING_RESULTS. A
 * nested listener feeds loadtest events into both status containers. The test configuration,
 * result record, reporters and executor are instance fields shared by these threads, and each
 * stage reads what an earlier stage stored. setConfiguration must come first, because
 * runTestConfiguration returns false without it and its keys drive every upload.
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
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.support.SupportQuestions;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class HeadlessController
{
    /**
     * Creates the shared instance lazily on the first call. Because the method is synchronized,
     * concurrent first calls still get a single instance. Demo status providers are set up only
     * when that instance is created.
     */
    public static synchronized HeadlessController getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new HeadlessController();
            DemoStatus.setupDemoStatusProvidersForTesting();
        }

        return INSTANCE;
    }

    /**
     * Every instance, including one built without getInstance, starts from the same IDLE state
     * that init sets up.
     */
    public HeadlessController()
    {
        init();
    }


    private void init()
    {
        // These members are reset here (as well as initialized at the field level) so that the calling test code can
        // reset our state between tests.
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
        _loadtest_status_container.reset();
        // With these cleared, startTest throws until a download succeeds again, and
        // runTestConfiguration returns false until setConfiguration is called again.
        _test_config = null;
        _test_result = null;
        _config = null;
        _target_repo = null;
    }


    /**
     * Clears only what init resets. The data folder, executor, result reporter and problem
     * reporter keep their values.
     */
    public void resetForTesting()
    {
        init();
    }


    /**
     * Resolves the folder from SystemProperties on first use, and again whenever the cached folder
     * no longer exists, creating it if it is missing. A failed mkdir is only logged, so the
     * returned File may not exist. mkdir also creates just the last path element, not any missing
     * parents.
     */
    public File getDataFolder()
    {
        if (_data_folder == null || (_data_folder.exists() == false)) {

            _data_folder = new File(SystemProperties.getInstance().getHeadlessControllerDataFolder());

            if (!_data_folder.exists()) {
                if (!_data_folder.mkdir()) {
                    Debug.log.out("HeadlessController.setupDataFolder() - Unable to create folder: " + _data_folder.getAbsolutePath());
                }
            }
        }

        return _data_folder;
    }


    public ControllerStatusContainer getStatusContainer()
    {
        return _controller_status_container;
    }


    public LoadtestStatusContainer getLoadtestStatusContainer()
    {
        return _loadtest_status_container;
    }


    public ControllerStatus getStatus()
    {
        return _controller_status_container.getStatus();
    }


    public void setStatus(ControllerStatus status)
    {
        _controller_status_container.setStatus(status);
    }


    /**
     * Executes the requested test configuration. This method downloads the source repository of the test
     * configuration and triggers the test to run when the download is complete.
     *
     * @param configuration The test configuration to run.
     * @return false if no controller configuration is set or the controller is not idle, true otherwise
     */
    public boolean runTestConfiguration(final HeadlessControllerTestConfiguration configuration) throws IllegalStateException
    {
        // An accepted run passes through LOADING_REPO during the download, then briefly IDLE so
        // that the IDLE check in startTest passes. The method returns true as soon as the download
        // thread starts, before the outcome is known. Later failures are only recorded in
        // _problems.
        if (_config == null) {
            return false;
        }

        // Built before the idle check so that a rejected request can still report under the
        // results path of the configuration it asked for. Only an accepted run replaces _problems.
        ProblemReporter problems = new ProblemReporter(_config, S3Path.orgAndTestConfig(configuration).results());

        if (getStatus().getState().equals(ControllerState.IDLE)) {
            _problems = problems;
            // Stops the idle terminator for the length of the run. The download thread's failure
            // path and reset start it again.
            IdleControllerTerminator.getInstance().stop();
        } else {
            // The rejection is committed at once, which sends a support report and uploads the
            // diagnostic log, because this reporter is never stored in _problems.
            problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1, "Can not start a new test on a controller already running one."));
            problems.commit();
            Debug.log.out("HeadlessController.run() - Run failed since the controller is not idle.");
            return false;
        }

        _controller_status_container.setStatus(new ControllerStatus(ControllerState.LOADING_REPO));

        _target_repo = null;

        URL first_repo_url = S3Path.toSourceRepository(configuration).asURL();
        final URL repo_url = first_repo_url;
        // The name keeps its leading slash: a URL ending in /tests/plan.wpt gives /plan.wpt.
        // File(parent, child) still resolves that name inside the data folder.
        String filename = repo_url.toString().substring(repo_url.toString().lastIndexOf("/"));

        new Thread() {
            @Override
            public void run()
            {
                try {

                    File target = new File(getDataFolder(), filename);

                    final HttpFileDownloader loader = new HttpFileDownloader(repo_url, new FileOutputStream(target));

                    // On success the configuration and file are published first, and then the
                    // state goes back to IDLE. startTest needs both the IDLE state and a non-null
                    // _test_config. The return skips the failure cleanup below.
                    if (loader.download()) {
                        _test_config = configuration;
                        _target_repo = target;
                        _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
                        startTest();
                        return;
                    } else {
                        _problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1, "Could not download file: " + repo_url.toString()));
                        Debug.log.out("HeadlessController.run() - the download failed for repository: " + repo_url);
                    }
                } catch (Exception e) {
                    // Any exception ends up here and falls through to the cleanup, including an
                    // IllegalStateException thrown by startTest.
                    _problems.addProblem(e);
                    Debug.log.out("HeadlessController.run()", e);
                }

                // Failure path: the run is dropped, the idle terminator restarts, and the
                // controller is left IDLE with no test configuration.
                IdleControllerTerminator.getInstance().start();

                _test_config = null;
                _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
            }
        }.start();

        return true;
    }


    /**
     * Starts the executor on the downloaded repository and returns at once. Completion arrives
     * through the future callback, which either hands the saved file to finishTest or records the
     * failure and resets. Callers must leave the state IDLE with a test configuration set, as a
     * successful download in runTestConfiguration does.
     */
    public void startTest() throws IllegalStateException
    {
        if (!getStatus().getState().equals(ControllerState.IDLE)) {
            throw new IllegalStateException("Test can only be started while controller is in the IDLE state.");
        }

        if (_test_config == null) {
            throw new IllegalStateException("No test configuration provided...unable to start anything.");
        }

        // A new reporter is built for each test, so its rate limiters start fresh on every run.
        _reporter = new TestResultReporter(getConfiguration());

        // The result record is created here and reported at NORMAL priority, so the rate limiter
        // may drop this report. Later stages update this same object.
        _test_result = new HeadlessControllerTestResult()
            .setOrgId(_test_config.getOrgId())
            .setTestConfigId(_test_config.getTestConfigId())
            .setStartingTimestamp(System.currentTimeMillis())
            .setTemporaryKey(_test_config.getTemporaryKey());

        _reporter.reportTestResultToPortal(_test_result, TestResultReporter.Priority.NORMAL);

        _controller_status_container.setStatus(new ControllerStatus(ControllerState.STARTING_TEST));

        // Registered on the global LoadtestController. Both callback branches remove it, and it
        // also removes itself once an end event reports 100%.
        final TestProgresslistener progress_listener = new TestProgresslistener();
        LoadtestController.getInstance().addListener(progress_listener);

        HeadlessLoadtestExecutor.Parameters params = new HeadlessLoadtestExecutor.Parameters(
            _target_repo.getAbsolutePath(), null, null, null, null, null, null, true, true);

        _executor = new HeadlessLoadtestExecutor();

        ListenableFuture<File> result = _executor.executeAsync(params);

        Debug.log.out("Loadtest.start(): requested test start.");

        // No executor is passed, so each callback runs on the thread that completes the future, or
        // on this thread if the future is already done.
        Futures.addCallback(result, new FutureCallback<File>() {
            @Override
            public void onSuccess(File file) {
                LoadtestController.getInstance().removeListener(progress_listener);
                finishTest(file);
            }

            @Override
            public void onFailure(Throwable t) {
                Debug.log.out("Loadtest.start - onFailure()", t);
                LoadtestController.getInstance().removeListener(progress_listener);
                // On failure the problems are committed at once and reset returns the controller
                // to IDLE. finishTest is never reached.
                _problems.addProblem(t);
                _problems.commit();
                reset();
            }
        });
    }


    /** Executes after the test has completed. The completed test will be uploaded to Amazon S3, a report will be
     * generated and uploaded, and the controller will then be reset to the IDLE state.
     *
     * @param saved_repository a completed test plan file
     */
    public void finishTest(final File saved_repository)
    {
        // The status label follows each stage: saving, uploading results, generating the report
        // with a percent, uploading the report with a percent, then Complete at 100 with the
        // report URL. All of this work runs on a new thread, so finishTest returns at once.
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Saving the test results"));

        new Thread() {
            @Override
            public void run()
            {
                AmazonS3Client client = null;

                AccessControlList acl = new AccessControlList();
                acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);

                try {

                    // Both S3 destinations are derived from the finished configuration and the
                    // saved file. The diagnostic log key is moved into the report directory,
                    // replacing the one set when the ProblemReporter was built.
                    S3Path test_report_path = S3Path.toReportDirectory(_test_config, saved_repository);

                    _problems.setDiagnosticLogPath(test_report_path);

                    S3Path path_to_results_repository = S3Path.toResultsRepository(_test_config, saved_repository);

                    Debug.log.out("HeadlessController.run() - Starting test file upload to " + path_to_results_repository + "...");
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,
                        "Uploading test results"));

                    // One client, built from the controller configuration's keys, serves every
                    // upload below and is shut down in finally.
                    client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));
                    PutObjectResult result = client.putObject(new PutObjectRequest(path_to_results_repository.getBucketName(),
                        path_to_results_repository.asS3Key(), saved_repository).withAccessControlList(acl));

                    _problems.setResultsPath(path_to_results_repository);

                    Debug.log.out("HeadlessController.run() - test file upload complete.");

                    // Sent at CRITICAL priority, so it skips the rate limit and is retried on
                    // failure. The portal gets the results URL before the slower report export
                    // starts.
                    _reporter.reportTestResultToPortal(_test_result.setRepositoryUrl(
                        path_to_results_repository.asURL().toString()), TestResultReporter.Priority.CRITICAL);

                    Debug.log.out("HeadlessController.run() - MD5 = " + result.getContentMd5());

                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Generating report"));

                    Debug.log.out("HeadlessController.run() - Preparing for report export");

                    // The report is built from the executor's in-memory result, not from the
                    // uploaded file. It is written into a local folder named after the last
                    // element of the report path.
                    ReportExportConfig config = new ReportExportConfig(new LoadtestReport2 (_executor.getResult()));
                    config._destination = new File(_data_folder, test_report_path.last());

                    // mkdir also returns false when the folder already exists, which ends the
                    // upload here. The return still runs finally, so problems are committed and
                    // the controller resets.
                    if (!config._destination.mkdir()) {
                        Debug.log.out("HeadlessController.run() - Unable to create folder for report!");
                        _problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1,
                            "Unable to create folder for report: " + config._destination.getAbsolutePath()));
                        return;
                    }

                    config._name = test_report_path.last();

                    ReportExporter exporter = new ReportExporter(config);

                    Debug.log.out("HeadlessController.run() - Starting report export to " + config._destination.getPath() + "...");

                    while (exporter.hasMoreWork()) {
                        // Progress is computed before each step with integer division. For
                        // example, 5 of 12 units done gives 500 / 12 = 41%.
                        final int percent_done = exporter.workDone() * 100 / exporter.workToDo();
                        Debug.log.out("HeadlessController.run() - report export progress update: " + percent_done + "%");
                        _controller_status_container.setStatus(new ControllerStatus(
                            ControllerState.UPLOADING_RESULTS, "Generating report", percent_done));
                        exporter.doWork();
                    }

                    Debug.log.out("HeadlessController.run() - report export is complete.");

                    Debug.log.out("HeadlessController.run() - Starting report upload to " + test_report_path.toString() + " ...");
                    _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Uploading report"));

                    // listFiles returns null on an I/O error or when the destination is not a
                    // directory. In that case no report files are uploaded, but the run still goes
                    // on to Complete.
                    File[] report_files = config._destination.listFiles();

                    if (report_files != null) {

                        for (int i = 0; i < report_files.length; i++) {

                            File file = report_files[i];

                            client.putObject(new PutObjectRequest(test_report_path.getBucketName(), test_report_path.append(file).asS3Key(), file)
                                .withAccessControlList(acl));

                            // Counts files uploaded so far. With 4 files, the second upload gives
                            // 200 / 4 = 50, and the last one gives 100.
                            final int progress = (100 * (i + 1)) / (report_files.length);
                            _controller_status_container.setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,
                                "Uploading report", progress));
                        }
                    }

                    Debug.log.out("HeadlessController.run() - report upload is complete.");

                    // This URL, pointing at index.html in the uploaded report directory, is stored
                    // on the status, in the problem report and in the portal record.
                    S3Path report_url = test_report_path.append("index.html");

                    Debug.log.out("HeadlessController.run() - Test report is now available at: " + report_url);

                    ControllerStatus status = new ControllerStatus(ControllerState.UPLOADING_RESULTS, "Complete", 100);
                    _problems.setReportPath(report_url);
                    status.setReportUrl(report_url.asURL().toString());
                    _controller_status_container.setStatus(status);

                    _reporter.reportTestResultToPortal(_test_result.setReportUrl(report_url.asURL().toString()), TestResultReporter.Priority.CRITICAL);

                } catch (Throwable e) {
                    // Any Throwable, Errors included, is recorded and flagged to the idle
                    // terminator and to SupportQuestions. finally still returns the controller to
                    // IDLE.
                    Debug.log.out("HeadlessController.run()", e);
                    _problems.addProblem(e);
                    IdleControllerTerminator.getInstance().problem();
                    SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention();
                } finally {
                    // Runs on success too. A support report is sent only when problems were
                    // recorded, but the diagnostic log is uploaded either way.
                    _problems.commit();

                    if (client != null) {
                        client.shutdown();
                    }

                    reset();
                }

                // Only delays the end of this thread; the controller is already IDLE at this
                // point.
                try { Thread.sleep(10000); } catch (InterruptedException ignored_who_cares) { }
            }
        }.start();
    }


    /**
     * Clears the test configuration so startTest refuses to run again. The result record and both
     * reporters stay until the next run replaces them.
     */
    private void reset()
    {
        _controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
        IdleControllerTerminator.getInstance().start();
        _test_config = null;
    }


    /**
     * The configuration is stored before anything else, so it stays in place even when this
     * returns false. Saved cloud account configurations are deleted and replaced by ones built
     * from the new keys. A license, when present, replaces the privilege set. The method returns
     * false on the first failure.
     */
    public boolean setConfiguration(ControllerConfiguration config)
    {
        _config = config;

        try {
            CloudAccountConfiguration.deleteConfigurations(CloudAccountConfiguration.readConfigurations());
            CloudAccountConfiguration.saveConfigurations(CloudAccountConfiguration.createConfigurations(config.getAccessKey(), config.getSecretKey()));
        } catch (IOException e) {
            Debug.log.out("failed to set up cloud accounts - ", e);
            return false;
        }

        if (_config.getLicense() != null) {
            try {
                PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(_config.getLicense()));
            } catch (Exception e) {
                Debug.log.out("HeadlessController.setConfiguration() - unable to import the license", e);
                return false;
            }
        }

        return true;
    }


    public ControllerConfiguration getConfiguration()
    {
        return _config;
    }


    public LoadtestStatus getLoadtestStatus()
    {
        return _loadtest_status_container.getStatus();
    }


    /**
     * Turns LoadtestController process events into controller status. Type 0 marks the start and
     * attaches the loadtest container to the active stepped harness, type 1 is a running update,
     * and type 2 covers the end of the test.
     */
    class TestProgresslistener implements iProcessListener
    {
        public void update(ProcessEvent t)
        {
            if (t.getType() == 0) {

                // Handles the transition between starting the test and the users actually ramping up
                _controller_status_container.setStatus(createControllerStatus(ControllerState.STARTING_TEST, t, null));
                // Only this event attaches the container to the harness. The matching removal
                // happens in the type 2 branch at 100%.
                SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness) LoadtestController.getInstance().getActiveTestPlan();
                if (harness != null) {
                    harness.addListener(_loadtest_status_container);
                }


            } else if (t.getType() == 1) {

                // Handles incremental updates to the UI while the test is running
                _controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, t, null));
                // The loadtest container is updated from the status just set, so both containers
                // agree on progress.
                _loadtest_status_container.update(_controller_status_container.getStatus(), LoadtestController.getInstance());

            } else if (t.getType() == 2) {

                // Handles the last little bit of work that happens after the test completes.
                String message = null;
                // A missing or blank event message is replaced by a fixed label. Otherwise message
                // stays null and createControllerStatus falls back to the event's own message.
                if (t.getMessage() == null || t.getMessage().trim().length() == 0) {
                    message = "Waiting for users to finish";
                }
                _controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST, t, message));
                _loadtest_status_container.update(_controller_status_container.getStatus(), LoadtestController.getInstance());

                // At this point the test is finished so we stop listening.
                if (t.getPercentFinished() == 100) {
                    // Stops listening once the end event reports 100%. The callback in startTest
                    // also removes this listener.
                    LoadtestController.getInstance().removeListener(this);
                    SteppedLiveTestPlanHarness harness = (SteppedLiveTestPlanHarness) LoadtestController.getInstance().getActiveTestPlan();
                    if (harness != null) {
                        harness.removeListener(_loadtest_status_container);
                    }
                }
            }

            // Runs after every event, including types not matched above. NORMAL priority lets the
            // reporter drop most of these updates.
            _reporter.reportTestResultToPortal(_test_result.touchOngoingTimestamp().setNumberOfUsers(LoadtestController.getInstance().getActiveUsers()),
                TestResultReporter.Priority.NORMAL);
        }


        /**
         * The label is chosen in order: the explicit message, then the event's message, then an
         * empty string, so it is never null.
         */
        private ControllerStatus createControllerStatus(ControllerState state, ProcessEvent t, String message)
        {
            ControllerStatus status = new ControllerStatus(state);
            status.setTestProgressPercent(t.getPercentFinished());
            if (message == null) {
                message = t.getMessage();
            }
            status.setTestProgressLabel((message != null) ? message : "");
            return status;
        }


    }


    public HeadlessControllerTestConfiguration getTestConfiguration()
    {
        return _test_config;
    }


    public ProblemReporter getProblems()
    {
        return _problems;
    }


    private static HeadlessController INSTANCE;

    /**
     * Cached by getDataFolder. finishTest reads the field directly, so it depends on getDataFolder
     * having run during the download.
     */
    private File _data_folder;

    /**
     * Kept so that finishTest can build the report from the executor's result.
     */
    private HeadlessLoadtestExecutor _executor;

    // The observable status object
    private ControllerStatusContainer _controller_status_container = new ControllerStatusContainer();
    private LoadtestStatusContainer _loadtest_status_container = new LoadtestStatusContainer();

    // The configuration for the test being run.
    private HeadlessControllerTestConfiguration _test_config = null;

    /**
     * Sent to the portal at each stage. It survives reset until startTest creates the next one.
     */
    private HeadlessControllerTestResult _test_result = null;

    // The cloud provider configuration
    private ControllerConfiguration _config = null;

    // The most recently downloaded test repository.
    private File _target_repo = null;

    /**
     * Created per test in startTest and used by the progress listener and finishTest.
     */
    private TestResultReporter _reporter;

    /**
     * Replaced only when runTestConfiguration accepts a run. Download, executor and upload
     * failures of that run are all added to it.
     */
    private ProblemReporter _problems;
}
