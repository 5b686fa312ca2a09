/*
 * Implements the "execute" command: given one repository path, it runs a test profile headlessly,
 * saves the resulting repository and optionally exports a report. execute reads the options
 * declared by addCommandLineOptions, splits the engine and server lists, and converts the timeout.
 * It hands them to HeadlessLoadtestExecutor, then passes the result to TestResultSaver and
 * TestReportSaver. The return value is the exit code: 0 on success, the executor's own code for
 * its load test exception, -1 for other errors.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class TestExecutionHandler extends BaseCLIHandler
{
	public static final String COMMAND_EXECUTE = "execute";

	@Override
	protected String getCommandName() 
	{
		return COMMAND_EXECUTE;
	}
	
	@Override
	protected int execute(CommandLine command_line) 
	{
		// debug switch: bypass engine and server agent version checks
		SystemProperties.getInstance().mayBypassEngineVersionCheck(command_line.hasOption("d"));
		SystemProperties.getInstance().mayBypassServerAgentVersionCheck(command_line.hasOption("d"));

    	try
		{
    		// A failure here is only reported; the command still goes on to check its arguments
    		// and run the test.
    		LocalPlaybackEngine.getInstance();

    		System.out.println("Local: " + SystemProperties.getInstance().getEngineVersion().toString());
		}
		catch (RemoteException e) 
		{
			System.err.println("While initializing local playback engine.");
			e.printStackTrace(System.err);
		}
		
		
		String[] remaining_args = command_line.getArgs();
		// Exactly one positional argument, the repository path, is accepted; any other count
		// prints help.
		if (remaining_args.length != 1)
		{
			return printHelp();
		}
		String repository_name = remaining_args[0];
		
		String load_configuration_name = command_line.getOptionValue("t");			// test profile name  (required)
		String raw_engines_list = command_line.getOptionValue("e");		// space, comma, semicolon separated list of engine names
		String raw_servers_list = command_line.getOptionValue("s");		// space, comma, semicolon separated list of server names
		// true means that it will terminate at the end of the test
		boolean terminate_cloud_engines = true;
		// With neither -k nor -nk the value stays true, so -k changes nothing; only -nk sets it to
		// false.
		if (command_line.hasOption('k'))
		{
			terminate_cloud_engines = true;
		}
		else if (command_line.hasOption("nk"))
		{
			// nk is passed, so false
			terminate_cloud_engines = false;
		}
		
		final String DELIMITERS = " ,;";
		
		List<String> engines_list = null;
		List<String> servers_list = new ArrayList<String>();
		
		// A missing profile only prints a warning; the null name is still passed to the executor.
		if (load_configuration_name == null)
		{
			System.err.println("No test profile specified (use -t).");
		}
		// A missing server option becomes an empty list, whereas a missing engine option leaves
		// engines_list null, and the executor receives that null.
		if (raw_servers_list == null)
		{
			raw_servers_list = "";
		}
		if (raw_engines_list != null)
		{
			System.err.println(TextFactory.getText("console.TestExecutionHandler.engine_option_not_recommended"));
			engines_list = new ArrayList<String>();
			// StringTokenizer merges adjacent delimiters, so "a, b;;c" gives the three names a, b
			// and c.
			StringTokenizer tokens = new StringTokenizer(raw_engines_list, DELIMITERS);
			while (tokens.hasMoreTokens())
			{
				engines_list.add(tokens.nextToken());
			}
		}
		{
			StringTokenizer tokens = new StringTokenizer(raw_servers_list, DELIMITERS);
			while (tokens.hasMoreTokens())
			{
				servers_list.add(tokens.nextToken());
			}
		}
		Duration timeout = null;
		try
		{
			// The value is in minutes, so "30" becomes a 30-minute Duration; a non-numeric value
			// leaves the timeout null, as if the option were absent.
			if (command_line.hasOption("timeout"))
			{
                timeout = Duration.scaleToDuration(Integer.parseInt(command_line.getOptionValue("timeout", "0")), Duration.Unit.MINUTES);
			}
		}
		catch (NumberFormatException nfe)
		{
			timeout = null;
		}
		// Passed to the executor negated.
		boolean no_monitor_zero = command_line.hasOption("no-monitor-zero");
		
		WptRepository repository = null;
		try
		{
			// run the test
			HeadlessLoadtestExecutor.Parameters params = new HeadlessLoadtestExecutor.Parameters(repository_name, load_configuration_name, engines_list, servers_list, timeout, !no_monitor_zero, terminate_cloud_engines);
			HeadlessLoadtestExecutor.Result result = new HeadlessLoadtestExecutor().execute(params);
			// Assigned before saving so that the finally block closes the repository even when
			// saving or report export throws.
			repository = result._repository;
			
			// save the load test repository
			File result_destination = ((command_line.getOptionValue("o") != null)
					? new File(command_line.getOptionValue("o"))
					: WptRepository.generateWptFilepathForTestResult(new File(repository_name).getParentFile(), result._test_result));
			// The destination is the -o path if given, otherwise a path generated from the test
			// result inside the folder that holds the input repository.
			TestResultSaver saver = new TestResultSaver(result._repository, result._test_result, result_destination);
			saver.execute();
			System.out.println("Repository saved.");
			
			// save the report to the specified folder
			String report_path = command_line.getOptionValue("r");
			// A report is exported only when -r is given.
			if (report_path != null)
			{
				File report_destination = new File(report_path);
				TestReportSaver reportSaver = new TestReportSaver(result._test_result, report_destination);
				reportSaver.execute();
			}
		}
		catch (HeadlessLoadtestExecutor.HeadlessLoadTestException lte)
		{
			// The executor's exception carries its own exit code, which becomes the command's
			// result.
			System.err.println(lte.getMessage());
			return lte.getExitCode();
		}
		catch (IOException e)
		{
			System.err.println("Unable to save test repository: " + e.getMessage());
			return -1;
		}
		catch (Exception e)
		{
			System.err.println("Error encountered: " + e.getMessage());
			return -1;
		}
		finally
		{
			// Stays null when the executor itself throws, so nothing is closed then.
			if (repository != null)
			{
				repository.close();
			}
		}
		
		return 0;
	}

	@Override
	protected void addCommandLineOptions(Options options) 
	{
		// add the options to the CommandLine
		options.addOption("o", "output", true,  "file path to write the load test results (in .wpt format)");
		options.addOption("r", "report", true,  "file path to write the report");
		options.addOption("t", "test-profile", true,  "test profile to execute");
		options.addOption("e", "engines", true,  "(Deprecated) load engines to use (by hostname or IP address)");
		options.addOption("s", "servers", true,  "server monitors to observe (by hostname or IP address)");
		options.addOption("d", "debug", false,  "debug mode");
		options.addOption("k", "kill-cloud-instances", true,  "terminate cloud instances on completion");
		// "timeout" is used as the short option name and takes the number of minutes.
		options.addOption("timeout", true, "timeout in minutes");
		// A null short name makes this a long-only option, --no-monitor-zero.
		options.addOption(null, "no-monitor-zero", false, "don't terminate a zero-user test");
		// Options in one group are mutually exclusive, so commons-cli rejects -k and -nk given
		// together while parsing.
		OptionGroup auto_terminate_cloud = new OptionGroup();
		auto_terminate_cloud.addOption(new Option("k","kill-cloud-instances",false,"enable termination of cloud instances on completion"));
		auto_terminate_cloud.addOption(new Option("nk","no-kill-cloud-instances",false,"disable termination of cloud instances on completion"));
		options.addOptionGroup(auto_terminate_cloud);
	}

	protected String getTargetsDescription() 
	{
		return "repository";
	}
}
