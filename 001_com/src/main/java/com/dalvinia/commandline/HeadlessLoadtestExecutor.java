/*
 * Runs a load test from a repository file without a GUI, then saves the repository with the new
 * result and can also export a report. execute opens the repository, picks a load profile,
 * registers engine and server-configuration listeners, builds and applies the engine assignment,
 * validates and preflights the profile, starts the LoadtestController singleton and polls its
 * status until it reads 0. Meanwhile a separate monitor thread may halt the test on timeout or
 * when it stalls at zero users. Failures surface as HeadlessLoadTestException with an exit code,
 * and executeAsync runs the same path on its own thread. The _result field is shared between
 * execute and getResult.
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
import com.dalvinia.report.builder.ReportArchiveExporter;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.progress.ConcurrentJobQueue;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class HeadlessLoadtestExecutor
{
  /**
   * Assigned by execute only after the engines pass validation and before the test starts, so it
   * stays null if execute fails earlier.
   */
  private LoadtestResult _result;

  /**
   * Options read by execute; several null fields select a default instead of failing.
   */
  public static class Parameters
  {
    /**
     * Its parent directory also receives the saved result when results_destination is null.
     */
    public String repository_path;
    /**
     * Null selects the first profile in the repository's profile list.
     */
    public String load_configuration_name;
    /**
     * Null saves to a file named from the test's start time, placed beside the repository.
     */
    public String results_destination;

    /**
     * Null skips report export; otherwise the file name without its last extension becomes the
     * report name.
     */
    public String report_destination;
    /**
     * Each entry becomes a manual engine rule via a HostPort built with 1099 as the port, and all
     * other engines are disabled; null uses the profile's own engine assignment.
     */
    public List<String> engines_list;
    /**
     * Each entry gets a remote agent server monitor with 1099 as the port; null connects none.
     */
    public List<String> servers_list;
    /**
     * Null is overwritten inside execute with the profile's maximum unattended duration, so the
     * caller's object is changed.
     */
    public Duration timeout;
    /**
     * When true, the monitor thread halts a test that stays at zero active users too long.
     */
    public boolean monitor_for_zero_users;
    /**
     * When true, a cloud-engine shutdown hook is installed before engines are configured.
     */
    public boolean terminate_cloud_engines;

    public Parameters(String repository_path, String load_configuration_name, String results_destination, String report_destination, List<String> engines_list, List<String> servers_list, Duration timeout, boolean monitor_for_zero_users, boolean terminate_cloud_engines)
    {
      this.repository_path = repository_path;
      this.load_configuration_name = load_configuration_name;
      this.results_destination = results_destination;
      this.report_destination = report_destination;
      this.engines_list = engines_list;
      this.servers_list = servers_list;
      this.timeout = timeout;
      this.monitor_for_zero_users = monitor_for_zero_users;
      this.terminate_cloud_engines = terminate_cloud_engines;
    }
  }

  /**
   * Pairs the message with an exit code for a command-line caller; each instance thrown in this
   * class uses -1.
   */
  public static class HeadlessLoadTestException extends Exception
  {
    private final int _exit_code;

    public HeadlessLoadTestException(int exit_code, String human_readable_explanation, Throwable cause)
    {
      super(human_readable_explanation, cause);
      _exit_code = exit_code;
    }

    /**
     * Same as the constructor above with no cause.
     */
    public HeadlessLoadTestException(int exit_code, String human_headable_explanation)
    {
      this(exit_code, human_headable_explanation, null);
    }

    public int getExitCode()
    {
      return _exit_code;
    }
  }

  /**
   * Runs execute on a new single-thread executor; the future completes with the saved file or
   * fails with whatever execute throws, and cancelling it with interruption reaches the status
   * wait, which halts the test.
   */
  public ListenableFuture<File> executeAsync(final Parameters params)
  {
    ListeningExecutorService pool = MoreExecutors
            .listeningDecorator(Executors.newSingleThreadExecutor());
    ListenableFuture<File> future = pool
            .submit(new Callable<File>()
            {
              @Override
              public File call() throws Exception
              {
                return execute(params);
              }
            });
    // the one task still runs; then the pool's thread ends
    pool.shutdown();
    return future;
  }

  /**
   * Returns the saved repository file. The steps run in a fixed order: listeners go in before
   * engine setup, the result is added to the repository before the test starts, and saving happens
   * only after the wait ends.
   */
  public File execute(Parameters params) throws HeadlessLoadTestException
  {
    final File repository_file = new File(params.repository_path);

    // Check for missing repositories.
    WptRepository repository = CLIUtils.OpenRepository(repository_file);
    // Failing here happens before any listener is registered, so nothing has to be removed.
    if (repository == null)
      throw new HeadlessLoadTestException(-1, "Couldn't find repository: " + params.repository_path);
    final LoadProfile load_configuration = getLoadConfiguration(repository, params.load_configuration_name);
    // The default comes from the profile's own duration settings, so it is only known after the
    // profile is loaded.
    if (params.timeout == null)
    {
      params.timeout = load_configuration
              .getTestDurationConfiguration()
              .getMaximumDurationForUnattendedTests(load_configuration);
    }

    // Listen for engine configuration changes while the test runs
    final EngineConfigListener engine_start_listener = new EngineConfigListener();
    // Registered before engines are configured so that engine changes during setup are seen.
    // Removed after the test has finished, or when setup fails.
    EngineConfigurationManager.INSTANCE.addListener(engine_start_listener);

    // Likewise for the server monitor configurations
    final ServerConfigListener server_config_lsitener = new ServerConfigListener();
    ServerMonitorConfigurationManager.INSTANCE.addListener(server_config_lsitener);
    // This try spans engine setup through the wait so both listeners are removed on every exit,
    // including each exception thrown inside it.
    try
    {

    // Compute engines and start the test and all that.
    EngineAssignmentConfiguration engine_config;
    // For a profile-based assignment this call can connect to running cloud instances and pause 15
    // seconds before returning.
    engine_config = buildEngineAssignmentConfiguration(load_configuration, params.engines_list);
    if (params.servers_list != null) connectToServerMonitors(params.servers_list);
    LPValidationState validation_result = new LPValidation().validate(load_configuration);

    if(!validation_result.isValid())
    throw new HeadlessLoadTestException(-1, "Test profile does not validate (" + validation_result + ").  Please try running the load test from the graphical interface to narrow down the problem.");

    try
    {
      TestcasePreparation.preflightForLoadTest(repository, load_configuration);
    }
    catch (ReplayValidationFailure rvf)
    {
      DetailedError error = DetailedErrorFactory.createDetailedTestPreflightError(rvf);
      // When the factory yields no detailed error, the original failure propagates unwrapped.
      if (error == null) throw rvf;
      throw new HeadlessLoadTestException(-1, error.getDescription() + ": " + error.getDetailedDescription(), rvf);
    }

    if(params.terminate_cloud_engines) {
      TerminateCloudEnginesOnShutdown.setupShutdownHook();
    }

    // apply Cloud/Custom Engine configurations and wait for them to complete
    final EngineConfigurationApplicator applicator = new EngineConfigurationApplicator(load_configuration);
    // configure starts the assignment; the sequencer below then blocks until cloud launches and
    // engine connections complete.
    EngineAssignmentRuleResult engine_assignment_result = applicator.configure(engine_config);
    // Both hooks print a header to stdout only when there is work, but they await completion in
    // every case.
    EngineAssignmentCompletionSequencer seq = new EngineAssignmentCompletionSequencer()
    {
      @Override
      protected void awaitCloudEngineLaunch(CloudEngineLaunchPool pool) throws InterruptedException
      {
        // Each launch task is reported as one region, and that count is also the progress
        // listener's total.
        int regions = pool.getTaskCount();
        if(regions > 0)
        System.out.println(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engines", regions));
        pool.awaitCompletion(new EngineStatusProgressListener(
                new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.status")),
                new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.failure")),
                regions));
      }

      @Override
      protected void awaitEngineConnections(EngineConnectionPool pool) throws InterruptedException
      {
        ConcurrentJobQueue queue = pool.getJobQueue();
        // Counted before waiting, so the progress total is the number pending at this moment.
        int engines = queue.getPendingTaskCount();
        if(engines > 0)
        System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_engines", engines));
        queue.awaitCompletion(new EngineStatusProgressListener(
                new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.status")),
                new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.failure")),
                engines));
      }

    };
    try
    {
      // An interrupt here is only logged, and the run goes on to the validation below with
      // whatever engines connected.
      seq.monitorCompletion(applicator);
    }
    catch (InterruptedException ie)
    {
      Debug.log.out("TestExecutionHandler.execute - interrupted while waiting for engine assignment completion", ie);
    }

    // Check the Engine configuration and ensure there were no connectivity failures.
    if(!engine_config.validate(engine_assignment_result))
    {
      throw new HeadlessLoadTestException(-1, "Failed to connect to enough load engines.");
    }

    _result = new LoadtestResult(load_configuration, repository, load_configuration.getMetricCollectionConfig());
    // Added now so that the later repository.save writes this result.
    repository.addLoadtestResult(_result);

    // actually run the test
    LoadtestController controller = LoadtestController.getInstance();
    controller.setLoadtest(_result, repository);
    TestStatusListener test_status_listener = new TestStatusListener();
    controller.addListener(test_status_listener);
    System.err.println("Sending command to start load test...");
    // The timeout monitor starts right after this call, so its timeout is measured from about the
    // start of the test.
    controller.start();
    fireTimeoutMonitor(load_configuration, controller, params.timeout, params.monitor_for_zero_users);

    // Status 0 means finished. It polls every 100 ms while the status is 3 and every 10 s
    // otherwise. An interrupt halts the test and fails the run; any other exception ends the wait
    // early and saving proceeds.
    synchronized (this)
    {
      // Status is polled rather than awaited through the listener.
      try
      {
        // wait for the test to finish (status 0)
        while (controller.getStatus() != 0)
        {
          //Faster polling during warmup phase for more responsive pre-calibration cancellation
          Thread.sleep(controller.getStatus() == 3 ? 100 : 10000);
        }
      }
      catch (InterruptedException ie)
      {
        // the caller stopped waiting: the test is halted and the run fails
        Thread.currentThread().interrupt();
        // halt is skipped when the controller already reports done.
        if (controller.isDone() == false)
          controller.halt();
        // Removed here because the throw skips the removal after this block.
        controller.removeListener(test_status_listener);
        throw new HeadlessLoadTestException(-1, "Interrupted while waiting for the load test to finish.", ie);
      }
      catch (Exception e)
      {
        // Any other exception is only logged, and control falls through to saving whatever the
        // result holds.
        Debug.log.out("TestExecutionHandler interrupted: ", e);
      }
    }

    controller.removeListener(test_status_listener);
    }
    finally
    {
      EngineConfigurationManager.INSTANCE.removeListener(engine_start_listener);
      ServerMonitorConfigurationManager.INSTANCE.removeListener(server_config_lsitener);
    }

    // save the result
    File result = null;
    // The outer try turns an IOException from either save or close into an exit-code failure.
    try
    {
      try
      {
      File destination;
      if (params.results_destination != null)
      {
        destination = new File(params.results_destination);
      } else {
        // The name is the start time as year-month-day-hour-minute-second-zone plus .wpt; if the
        // repository path has no parent, the file is resolved like a bare relative name.
        destination = new File(repository_file.getParent(), new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z").format(new Date(_result.getStartTime())) + ".wpt");
      }
      System.err.println("Saving to: " + destination.getAbsolutePath());
      repository.save(destination);
      result = destination;
      System.err.println("Repository saved.");
      }
      finally
      {
        // Runs whether or not save succeeds, so the repository is closed before any report export.
        repository.close();
      }
    }
    catch (IOException e)
    {
      throw new HeadlessLoadTestException(-1, "unable to save file", e);
    }

    // Export works from the in-memory _result, since the repository is already closed.
    if (params.report_destination != null)
    {
      ReportExportConfig rec = new ReportExportConfig(new LoadtestReport2(_result));
      rec._destination = new File(params.report_destination);
      String report_file_name = rec._destination.getName();
      // For "summary.tar.gz" the last dot is used, giving the name "summary.tar"; "report" with no
      // dot stays "report".
      int extension_index = report_file_name.lastIndexOf(".");
      rec._name = extension_index < 0 ? report_file_name : report_file_name.substring(0, extension_index);

      // Whether a precompiled export is used comes from system properties.
      ReportArchiveExporter rae = new ReportArchiveExporter(rec, SystemProperties.getInstance().isPrecompiledReportExportEnabled());
      System.err.print("Exporting report to '" + rec._destination.getAbsolutePath() + "' . . . ");
      try
      {
        try
        {
          // Export proceeds in steps, and each completed step prints one dot as progress.
          while (rae.hasMoreWork())
          {
            rae.doWork();
            System.err.print(".");
          }
        }
        finally
        {
          // Closed even when a step throws, before the failure is wrapped below.
          rae.close();
        }
      }
      catch (Exception e)
      {
        // The underlying exception is attached as the cause of this error.
        throw new HeadlessLoadTestException(-1, "Unhandled exception while exporting the report.  Please report this as a bug.", e);
      }
      System.err.println("done.");
    }

    return result;
  }

  /**
   * A null name takes the first entry of the profile list, cast to LoadProfile; otherwise the
   * profile is looked up by name. The two not-found cases give different messages, one for an
   * empty repository and one for an unknown name.
   */
  private static LoadProfile getLoadConfiguration(Repository repository, String load_configuration_name) throws HeadlessLoadTestException
  {
    LoadProfile result = null;
    if (load_configuration_name == null)
    {
      if (!repository.getProfileList().isEmpty())
        result = (LoadProfile)repository.getProfileList().get(0);
    }
    else
    {
      result = repository.getLoadtest(load_configuration_name);
    }
    if (result != null) return result;
    if (load_configuration_name == null)
    {
      throw new HeadlessLoadTestException(-1, "The repository (" + repository.getShortName() + ") contains no load configurations");
    }
    else
    {
      throw new HeadlessLoadTestException(-1, "Couldn't find '" + load_configuration_name + "' inside '" + repository.getShortName() + "'.");
    }
  }

  /**
   * Either builds a manual-only assignment from the listed engines or reuses the profile's
   * configuration, returning it unapplied for execute to apply later.
   */
  private static EngineAssignmentConfiguration buildEngineAssignmentConfiguration(LoadProfile load_configuration, List<String> engines_list)
  {
    EngineAssignmentConfiguration engine_config;
    if (engines_list != null)
    {
      Debug.log.out("Manually connecting to these load engines: ");
      EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
      for (String engine : engines_list)
      {
        Debug.log.out("* " + engine);
        builder.addRule(new ManualEngineRule(new HostPort(engine, 1099), true));
      }
      // Don't use any other engines besides these listed.
      builder.setDisableOtherEngines(true);
      engine_config = builder.build();
    }
    else
    {
      Debug.log.out("Using an EngineAssignmentConfiguration to set up load engines.");
      Debug.log.out(load_configuration.getEngineAssignmentConfiguration().toString());
      // The returned object is the profile's own configuration, so later validation and
      // application act on it directly.
      engine_config = load_configuration.getEngineAssignmentConfiguration();

      // simulate the assignment to find out whether new cloud engines are needed
      EngineAssignmentSimulator simulation = new EngineAssignmentSimulator(load_configuration);
      // The simulation only predicts the assignment; its count of new cloud engines decides
      // whether to look for running cloud instances first.
      simulation.configure(engine_config);
      // If we're automatically starting cloud engines, then connect to any running cloud engine that we can find; give the engines some time to initialize
      if (simulation.getNewCloudEngines() > 0 && SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup())
      {
        EngineConfigurationManager.INSTANCE.getCloudEngineManager().connectToActiveInstances();
        // Wait for the engines to get run
        System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_active_cloud_engines"));
        try
        {
          // A fixed 15-second pause for connections to settle; an interrupt cuts it short and is
          // only logged.
          Thread.sleep(15000);
        }
        catch (InterruptedException ie)
        {
          Debug.log.out("interrupted", ie);
        }
      }
    }
    return engine_config;
  }

  /**
   * Each monitor is registered with the manager before enabling, so a failed enable leaves it
   * registered; the failure is printed and the loop continues.
   */
  private static void connectToServerMonitors(List<String> servers_list)
  {
    for (String server_string : servers_list)
    {
      RemoteAgentServerMonitorConfiguration server_monitor = new RemoteAgentServerMonitorConfiguration(server_string, 1099, Proxy.NO_PROXY);
      ServerMonitorConfigurationManager.INSTANCE.addConfiguration(server_monitor);
      try
      {
        server_monitor.enable();
      }
      catch (Exception e)
      {
        Exception e1 = e;
        Debug.log.out("Couldn't enable: " + server_string + ".", e1);
        // Walks down to the deepest Exception cause so the printed message is the root one; a
        // cause that is not an Exception stops the walk.
        while (e1.getCause() != null && e1.getCause() instanceof Exception)
          e1 = (Exception)e1.getCause();
        System.err.println("Couldn't enable: " + server_string + " (" + e1.getMessage() + ").");
      }
    }
  }

  // Halts the test when it exceeds the timeout or stalls at zero users
  private static void fireTimeoutMonitor(final LoadProfile profile, final LoadtestController ltctrl, final Duration timeout, final boolean terminate_on_zero_users)
  {
    // Runs on the caller's thread; everything after this only sets up and starts the monitor
    // thread.
    Debug.log.out("Timeout set to " + timeout.toString());

    final long start_time = System.currentTimeMillis();
    final long polling_interval = profile.getSamplePeriod();
    // Zero-user limit in ms: a 5000 ms sample period gives max(120000, 30000) = 120000, while a
    // 30000 ms period gives 180000.
    final long nonzero_timeout = Math.max(120 * 1000, polling_interval * 6);

    Runnable timeout_monitor = new Runnable()
    {
      @Override
      public void run()
      {
        // Reset on each poll that sees active users, or on every poll when the zero-user check is
        // off, so the zero-user duration covers only an unbroken run of zero polls.
        long last_occurance_non_zero_users = System.currentTimeMillis();
        while (true)
        {
          try
          {
            Thread.sleep(polling_interval);
            // the test has already stopped
            if (LoadtestController.getInstance().getStatus() == 0) return;
            // zombied tests.
            if (!terminate_on_zero_users || ltctrl.getActiveUsers() > 0)
            {
              last_occurance_non_zero_users = System.currentTimeMillis();
            }
            else
            {
              long duration_at_zero_users = System.currentTimeMillis() - last_occurance_non_zero_users;
              // Status 1 uses the base limit; any other status waits five times longer, so with a
              // 5000 ms period that is over 120 s at status 1 or over 600 s otherwise.
              if (duration_at_zero_users > nonzero_timeout && ltctrl.getStatus() == 1)
              {
                String message = "Test is stalled at zero users for longer than 2 minutes (or 6 sampling intervals, whichever is longer).";
                System.err.println(message);
                break;
              }
              else
              {
                if (duration_at_zero_users > nonzero_timeout * 5)
                {
                  String message = "Test is stalled at zero users for longer than 10 minutes (or 30 sampling intervals, whichever is longer).";
                  System.err.println(message);
                  break;
                }
              }
            }
            // Measured from when the monitor was set up, not from the status wait in execute.
            if (timeout != null && start_time + timeout.toMilliSeconds() < System.currentTimeMillis())
            {
              System.err.println("Test has exceeded allowed time (--timeout).");
              break;
            }
          }
          catch (InterruptedException e)
          {
            Debug.log.out("Timeout monitor interrupted - ", e);
          }
        }
        // Each break lands here; halt is sent only if the controller is not already done.
        if (!ltctrl.isDone())
        {
          System.err.println("Forcing test to halt.");
          ltctrl.halt();
        }
      }
    };
    // No reference to the thread is kept; it ends either on seeing status 0 or after halting the
    // test.
    new Thread(timeout_monitor).start();
  }


  /**
   * Null until execute creates the result, and it may return a result whose test is still running.
   */
  public LoadtestResult getResult()
  {
    return _result;
  }

}
