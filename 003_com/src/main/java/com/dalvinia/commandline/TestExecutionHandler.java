/*
 * Runs a stored load test from the command line. It parses the repository path, test profile,
 * engine and server host lists and timeout flags, then opens the repository and registers
 * listeners that log to the console. Next it enables remote engines and server monitors, validates
 * and preflights the profile, starts the LoadtestController, and polls until the controller is
 * idle. A monitor thread can halt the run on a wall-clock limit or after a long stretch at zero
 * active users. The repository, now holding the new result, is then saved, and a report is
 * exported when -r is given. Fatal setup errors end the JVM with System.exit(-1) instead of
 * returning.
 */
package com.dalvinia.commandline;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.report.builder.ReportArchiveExporter;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class TestExecutionHandler extends BaseCLIHandler
{
	public static final String COMMAND_EXECUTE = "execute";
	
	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#getCommandName()
	 */
	@Override
	protected String
	getCommandName()
	{
		return COMMAND_EXECUTE;
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#execute(org.apache.commons.cli.CommandLine)
	 */
	@Override
	protected int
	execute(CommandLine cmdline)
	{
		// Both version-check bypasses follow the single -d flag.
		SystemProperties.getInstance().mayBypassEngineVersionCheck(cmdline.hasOption("d"));
		SystemProperties.getInstance().mayBypassServerAgentVersionCheck(cmdline.hasOption("d"));
		
		String[] args = cmdline.getArgs();
		// Exactly one positional argument, the repository path, is accepted; anything else prints
		// help.
		if(args.length != 1)
		{
			return printHelp();
		}

		String repositoryPath = args[0];
		String loadtestName = cmdline.getOptionValue("t");
		String enginesString = cmdline.getOptionValue("e");
		String serversString = cmdline.getOptionValue("s");
		List engineHosts = new ArrayList();
		List serverHosts = new ArrayList();		
		// A missing -t only prints a warning, and execution continues with a null profile name.
		if (loadtestName == null)
			System.err.println("No test profile specified (use -t).");
		if (enginesString == null)
		{
			enginesString = "";
		}
		if (serversString == null)
		{
			serversString = "";
		}
		// Hosts may be split by spaces, commas or semicolons in any mix: "a, b;c" yields a, b and
		// c. An absent option was turned into "" above, which yields an empty list.
		StringTokenizer tokenizer = new StringTokenizer(enginesString, " ,;");
	    while (tokenizer.hasMoreTokens())
	    {
	      engineHosts.add(tokenizer.nextToken());
	    }
	    tokenizer = new StringTokenizer(serversString, " ,;");
	    while (tokenizer.hasMoreTokens())
	    {
	      serverHosts.add(tokenizer.nextToken());
	    }
	    
	    int timeout_mins;
	    try
	    {
	    	// A missing or non-numeric --timeout becomes 0, which the monitor treats as no time
	    	// limit.
	    	timeout_mins = Integer.parseInt(cmdline.getOptionValue("timeout", "0"));
	    }
	    catch(NumberFormatException e)
	    {
	    	timeout_mins = 0;
	    }
	    
	    // Stalls at zero users end the test unless --no-monitor-zero is given.
	    boolean terminate_on_zero_users = !cmdline.hasOption("no-monitor-zero");
	    
		return execute(repositoryPath, loadtestName, cmdline.getOptionValue("o"), cmdline.getOptionValue("r"), engineHosts, serverHosts, timeout_mins, terminate_on_zero_users);
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#addCommandLineOptions(org.apache.commons.cli.Options)
	 */
	@Override
	protected void
	addCommandLineOptions(Options options)
	{
		options.addOption("o", "output", true, "file path to write the load test results (in .wpt format)");
		options.addOption("r", "report", true, "file path to write the report");
		options.addOption("t", "test-profile", true, "test profile to execute");
		options.addOption("e", "engines", true, "load engines to use (by hostname or IP address)");
		options.addOption("s", "servers", true, "server monitors to observe (by hostname or IP address)");
		options.addOption("d", "debug", false, "debug mode");
		options.addOption("", "timeout", true, "timeout in minutes");
		options.addOption("", "no-monitor-zero", false, "don't terminate a zero-user test");
	}

	/*
	 * @see com.dalvinia.commandline.BaseCLIHandler#getTargetsDescription()
	 */
	@Override
	protected String
	getTargetsDescription()
	{
		return "repository";
	}

	private int
	execute(String repositoryPath, String loadtestName, String outputPath, String reportPath, List<String> engineHosts, List<String> serverHosts, int timeout_min, boolean terminate_on_zero_users)
	{
		File file = new File(repositoryPath);

		WptRepository connector = CLIUtils.OpenRepository(file);
		// A null repository means OpenRepository has already printed why, so the process ends here
		// with -1.
		if(connector == null)
		{
			// Method has/will already print the cause.
			System.exit(-1);
		}
		LoadProfile profile = connector.getLoadtest(loadtestName);
		if (profile == null)
		{
			System.err
					.println("Couldn't find '" + loadtestName + "' inside '" + repositoryPath + "'.");
			System.exit(-1);
		}
		
		// The privilege check compares the profile's estimated peak users with the number of
		// requested server monitors; a non-null message aborts.
		String error_message = PrivilegeManager.getInstance()
				.checkServerMonitors(profile.getEstimatedMaxUsers(), serverHosts.size()).getMessage();

		if (error_message != null) {
			System.err.println(error_message);
			System.exit(-1);
			}
		
		// Engine lifecycle events are only reported: status goes to stderr, and failures also go
		// to the debug log with their exception.
		EngineConfigurationManager.INSTANCE.addListener(new EngineActivationListener(){
			public void
			engineConfigurationAdded(final EngineConfiguration _engineConfiguration)
			{
				System.err.println("Added engine configuration: " + _engineConfiguration.getEngineName() + ".");
			}
			
			public void
			engineActivationStateChanged(EngineConfiguration _engineConfiguration)
			{
				System.err.println("Engine " + _engineConfiguration.getEngineName() + " is now " + _engineConfiguration.getStatusDescription() + ".");
			}
			
			public void
			engineForcablyDisabled(EngineConfiguration _engineConfiguration, Exception _e)
			{
				System.err.println("Engine " + _engineConfiguration.getEngineName() + " was forcably disabled (" + _e.getMessage() + ").");
				Debug.log.out("Engine " + _engineConfiguration.getEngineName() + " was forcably disabled.", _e);
			}
			
			public void
			engineConfigurationRemoved(final EngineConfiguration _engineConfiguration)
			{
				System.err.println("Removed engine configuration: " + _engineConfiguration.getEngineName() + ".");
			}
			
			public void
			engineAutoActivationFailed(EngineConfiguration _engineConfiguration, Exception _e)
			{
				System.err.println("Automatic activation of engine " + _engineConfiguration.getEngineName() + " failed (" + _e.getMessage() + ").");
				Debug.log.out("Automatic activation of engine " + _engineConfiguration.getEngineName() + " failed.", _e);
			}
			
			public void
			engineConfigurationStateChanged(CloudEngineConfiguration _engineConfiguration)
			{
				System.err.println("Cloud engine " + _engineConfiguration.getEngineName() + " is now " + _engineConfiguration.getStatusDescription() + ".");
			}
			
			public void
			engineConfigurationStateChangeFailed(CloudEngineConfiguration _engineConfiguration, Exception _ex)
			{
				System.err.println("Cloud engine " + _engineConfiguration.getEngineName() + " failed (" + _ex.getMessage() + ").");
				Debug.log.out("Cloud engine " + _engineConfiguration.getEngineName() + " failed.", _ex);
			}
		});
		// Server monitor events are only echoed to stderr and change nothing here.
		ServerMonitorConfigurationManager.INSTANCE.addListener(new ServerMonitorConfigurationListener(){
		      public void
		      configurationAdded(final ServerMonitorConfiguration _configuration)
		      {
		    	  System.err.println("Server monitor " + _configuration.getHost() + " added.");
		      }

		      public void
		      configurationStateChanged(final ServerMonitorConfiguration _configuration)
		      {
		    	  System.err.println("Server monitor " + _configuration.getHost() + " is now " + (_configuration.isEnabled() ? "enabled" : "disabled") + ".");
		      }

		      public void
		      configurationRemoved(final ServerMonitorConfiguration _configuration)
		      {
		    	  System.err.println("Server monitor " + _configuration.getHost() + " removed.");
		      }
		});


		// With no -e hosts nothing is registered, and the test runs on the local engine.
		if (engineHosts.size() == 0)
		{
			System.err.println("Using local load engine.");
		}
		else
		{
			for (java.util.Iterator iter = engineHosts.iterator(); iter.hasNext();)
			{
				String host = (String) iter.next();
				try
				{
					final InetAddress _ia = java.net.InetAddress.getByName(host);
					// Each host becomes a remote engine on port 1099. It is registered with the
					// manager before enable is tried, so an engine that fails to enable stays
					// registered.
					final EngineConfiguration _engineConfiguration =
							new RemoteEngineConfiguration(new InetSocketAddress(_ia, 1099),
									false);
					EngineConfigurationManager.INSTANCE.addConfiguration(_engineConfiguration);
					try
					{
						_engineConfiguration.enable();
					}
					catch (final Exception _e)
					{
						Exception _root = _e;
						Debug.log.out("Couldn't enable: " + host + ".", _root);
						// Follows the cause chain to the deepest Exception so that the printed
						// message gives the root reason. A cause that is not an Exception, such as
						// an Error, stops the walk.
						while (_root.getCause() != null && _root.getCause() instanceof Exception)
						{
							_root = (Exception) _root.getCause();
						}
						System.err.println("Couldn't enable: " + host + " (" + _root.getMessage()
								+ ").");
					}
				}
				catch (UnknownHostException e)
				{
					// An unresolvable host is skipped, and the remaining hosts are still tried.
					System.err.println("Unknown host: " + host + ".");
					Debug.log.out("Unknown host: " + host + ".", e);
				}
			}
		}

		for (java.util.Iterator iter = serverHosts.iterator(); iter.hasNext();) {
			String host = (String) iter.next();
			// Server hosts are not resolved first; the host string goes straight into a
			// configuration on port 1099, with failures reported the same way as for engines.
			final RemoteAgentServerMonitorConfiguration _configuration = new RemoteAgentServerMonitorConfiguration(host, 1099);
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(_configuration);
			try {
				_configuration.enable();
			} catch (final Exception _e) {
				Exception _root = _e;
				Debug.log.out("Couldn't enable: " + host + ".", _root);
				while (_root.getCause() != null && _root.getCause() instanceof Exception) {
					_root = (Exception) _root.getCause();
				}
				System.err.println("Couldn't enable: " + host + " (" + _root.getMessage() + ").");
			}
		}
		
		int validation_error = profile.validate();
		// Validation codes 0, -1 and -2 are let through, and any other code aborts.
		if (validation_error != 0 && validation_error != -1 && validation_error != -2)
		{
			System.err.println("Test profile does not validate (" + validation_error +
					").  Please try running the load test from the graphical interface to identify the problem.");
			System.exit(-1);

		}
		
		// Test the load test to make sure it is complete.
		try
		{
			TestcasePreparation.preflightForLoadTest(connector, profile);
		}
		catch (ReplayValidationFailure _ee)
		{
			// If the factory cannot describe the preflight failure, it is rethrown unchanged.
			// Otherwise both descriptions go to stdout and the process exits.
			DetailedError _DetailedError = 
				DetailedErrorFactory.createDetailedTestPreflightError(_ee);
			if (_DetailedError == null)
			{	
				throw _ee;
			}
			else
			{
				System.out.println(_DetailedError.getDescription());
				System.out.println(_DetailedError.getDetailedDescription());
				System.exit(-1);
			}

		}

		// The result is added to the repository before the controller gets it, so the save after
		// the run includes it.
		final LoadtestResult result = new LoadtestResult(profile, connector, profile.getMetricCollectionConfig());
		connector.addLoadtestResult(result);

		final LoadtestController ltctrl = LoadtestController.getInstance();
		ltctrl.setLoadtest(result, connector);

		_old_message = "";
		_old_status = 1;
		_old_percent_finished = -1;
		ltctrl.addListener(new iProcessListener() 
		{
			public void 
			update(ProcessEvent event)
			{
				// Event types 0 to 4 print starting, running, stopping, error and status lines.
				// Any other type prints its raw type, percentage and message.
				switch (event.getType())
				{
					case 0:
					System.err.println("Starting...");
					break;

					case 1:
					System.err.println("Running:" + event.getPercentFinished() + "%" + " (" + ltctrl.getActiveUsers() + " active users)"); 
					break;

					case 2:
					System.err.println("Stopping:" + event.getPercentFinished() + "%" + " (" + ltctrl.getActiveUsers() + " active users)"); 
					break;

					case 3:
					System.err.println("Test error: " + event.getMessage());
					break;

					case 4:
					System.err.println("Status message: " + event.getMessage());
					break;

					default:
					System.err.println("Update: " + event.getType() + "; " + event.getPercentFinished() + "; " + event.getMessage());
				}
			}
		});
		System.err.println("Sending command to start load test...");
		ltctrl.start();

		// The monitor starts after start(), so its timeout clock counts from the launch.
		fireTimeoutMonitor(profile, ltctrl, timeout_min, terminate_on_zero_users);
		
		synchronized (this)
		{
			try
			{
				// Polls every 100 ms while stopping, so the end is caught promptly, and every 10 s
				// otherwise. An exception such as an interrupt ends the wait early, and saving
				// goes ahead.
				while (ltctrl.getStatus() != LoadtestController.IDLE)
				{
					if(ltctrl.getStatus() == LoadtestController.STOPPING)
					{
						Thread.sleep(100);
					}
					else
					{
						Thread.sleep(10000);
					}
				}
			}
			catch (Exception e)
			{
				Debug.log.out("TestExecutionHandler interrupted: ", e);
			}
		}

		try
		{
			// Without -o, the file is placed in the input repository's folder and named from the
			// result's start time in yyyy-MM-dd-HH-mm-ss-z form, followed by .wpt.
			File output_file = outputPath != null ?
					new File(outputPath) :
					new File(file.getParent(),
							new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z")
							.format(new Date(result.getStartTime())).toString()
							+ ".wpt");
			System.err.println("Saving to: " + output_file.getAbsolutePath());
			// A failed save is reported but neither skips the report export nor changes the return
			// value.
			connector.save(output_file);
			System.err.println("Repository saved.");
		}
		catch (IOException e1)
		{
			Debug.log.out("TestExecutionHandler - unable to save file", e1);
			System.err.println("Unable to save file");
		}
		if(reportPath != null)
		{
			ReportExportConfig _config = new ReportExportConfig(new LoadtestReport2(result));
			_config._destination =  new File(reportPath);
			String _report_file_name = _config._destination.getName();
			// The name is the destination file name without its last extension: "out/run.zip"
			// gives "run", and "a.b.zip" gives "a.b".
			int _extension_index = _report_file_name.lastIndexOf(".");
			// a report path without an extension keeps its whole name
			_config._name = _extension_index < 0 ? _report_file_name : _report_file_name.substring(0, _extension_index);
			ReportArchiveExporter _exporter = new ReportArchiveExporter(_config, SystemProperties.getInstance().isPrecompiledReportExportEnabled());
			System.err.print("Exporting report to '" + _config._destination.getAbsolutePath() + "' . . . ");
			try
			{
				try
				{
					// Export runs in steps with one dot per step. close runs even if a step
					// throws, and any exception is printed without failing the command.
					while(_exporter.hasMoreWork())
					{
						_exporter.doWork();
						System.err.print(".");
					}
				}
				finally
				{
					_exporter.close();
				}
			}
			catch(Exception e)
			{
				System.err.println("Unhandled exception while exporting the report.  Please report this as a bug.");
				e.printStackTrace();
			}
			System.err.println("done.");
		}
		// Reaching this point returns 0 even if saving or export failed.
		return 0;
	}
	
	private void fireTimeoutMonitor(LoadProfile profile, final LoadtestController ltctrl, long timeout, final boolean terminate_on_zero_users)
	{
		final long start_time = System.currentTimeMillis();
		final long polling_interval = profile.getSamplePeriod();
		// Both stall limits scale with the sample period. A 10 s period gives max(120000, 60000) =
		// 120000 ms, and a 30 s period gives 180000 ms.
		final long nonzero_timeout = Math.max(120000, polling_interval * 6); // at least 2 minutes
		
		final Runnable monitor = new Runnable(){
			public void run()
			{
				// zero_timestamp is the last poll that saw users (or any poll while the check is
				// off), so the elapsed time measures how long the count has stayed at zero.
				long zero_timestamp = System.currentTimeMillis();
				for (;;) {
					try {
						Thread.sleep(polling_interval);
						if (!terminate_on_zero_users || ltctrl.getActiveUsers() > 0) {
							zero_timestamp = System.currentTimeMillis();
						} else {
							long delta_stay_zero = System.currentTimeMillis() - zero_timestamp;
							// The short limit applies only while the controller reports RUNNING.
							// In any other status, zero users must last five times as long, e.g.
							// 600000 ms with the 120000 ms floor.
							if (delta_stay_zero > nonzero_timeout 
									&& ltctrl.getStatus() == LoadtestController.RUNNING)
							{
								System.err.println("Test is stalled at zero users for longer than 2 minutes (or 6 sampling intervals, whichever is longer).");
								break;
							}
							else
							{
								if (delta_stay_zero > nonzero_timeout * 5) // at least 10 minutes
								{
									System.err.println("Test is stalled at zero users for longer than 10 minutes (or 30 sampling intervals, whichever is longer).");
									break;
								}
							}
						}
						// Checked once per poll, so the halt can come up to one polling interval
						// late. For example, --timeout 5 trips once more than 300000 ms have
						// passed.
						if(timeout > 0)
						{
							long delta = System.currentTimeMillis() - start_time;
							if(delta > timeout * 60000)
							{
								System.err.println("Test has exceeded allowed time (--timeout).");
								break;
							}
						}
					}	catch(InterruptedException e) {
						// An interrupted sleep is logged, and the loop keeps polling.
						Debug.log.out("Timeout monitor interrupted - ", e);
					}
				}
				// Breaking out halts the test only if the controller is not already done.
				if(ltctrl.isDone() == false)
				{
					System.err.println("Forcing test to halt.");
					ltctrl.halt();
				}
			}
		};
		new Thread(monitor).start();
	}

	private int _old_status;
	private int _old_percent_finished;
	private String _old_message;
}
