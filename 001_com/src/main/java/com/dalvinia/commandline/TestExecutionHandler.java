/*
 * Implements the "execute" command. It reads the parsed options and runs a load test headlessly
 * against the repository named as the sole positional argument. It then saves the result as a
 * repository file and optionally writes a report. The returned exit code is 0 on success, the
 * exception's own code for a load test failure, and -1 for other errors. Once the run has produced
 * a repository, the finally block closes it on every path.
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
        // The -d flag relaxes both version checks, and both are set before the local playback
        // engine is obtained below.
        SystemProperties.getInstance().mayBypassEngineVersionCheck(command_line.hasOption("d"));
        SystemProperties.getInstance().mayBypassServerAgentVersionCheck(command_line.hasOption("d"));

        try
          {
            // Called only to make sure the engine instance exists. A RemoteException is printed
            // and the command carries on rather than failing.
            LocalPlaybackEngine.getInstance();
            System.out.println("Local: " + SystemProperties.getInstance().getEngineVersion().toString());
          }
        catch (RemoteException e)
          {
            System.err.println("While initializing local playback engine.");
            e.printStackTrace(System.err);
          }

        String[] remaining_args = command_line.getArgs();

        // Exactly one positional argument, the repository path, is accepted. Anything else prints
        // usage, and printHelp's result becomes the exit code.
        if (remaining_args.length != 1)
            return printHelp();

        String repository_name = remaining_args[0];
        String load_configuration_name = command_line.getOptionValue("t");
        String raw_engines_list = command_line.getOptionValue("e");
        String raw_servers_list = command_line.getOptionValue("s");
        boolean terminate_cloud_engines = true;

        // When neither -k nor -nk is given, cloud instances are still terminated, because the
        // default is true.
        if (command_line.hasOption('k'))
            terminate_cloud_engines = true;
        else if (command_line.hasOption("nk"))
            terminate_cloud_engines = false;

        // Lists may be separated by spaces, commas or semicolons, and runs of delimiters yield no
        // empty entries: "a, b;;c" becomes [a, b, c].
        final String DELIMITERS = " ,;";
        List<String> engines_list = null;
        List<String> servers_list = new ArrayList<String>();

        // A missing test profile only produces a warning, and the null name is still passed on to
        // the executor.
        if (load_configuration_name == null)
            System.err.println("No test profile specified (use -t).");

        // Substituted because StringTokenizer throws NullPointerException on a null string, so an
        // absent -s gives an empty server list.
        if (raw_servers_list == null)
            raw_servers_list = "";

        // The engine list stays null when -e is absent, unlike the server list, which is always
        // non-null though possibly empty.
        if (raw_engines_list != null)
          {
            System.err.println(TextFactory.getText("console.TestExecutionHandler.engine_option_not_recommended"));
            engines_list = new ArrayList<String>();

            StringTokenizer tokens = new StringTokenizer(raw_engines_list, DELIMITERS);

            while (tokens.hasMoreTokens())
                engines_list.add(tokens.nextToken());
          }

        StringTokenizer tokens = new StringTokenizer(raw_servers_list, DELIMITERS);

        while (tokens.hasMoreTokens())
            servers_list.add(tokens.nextToken());

        Duration timeout = null;

        try
          {
            // The value is read as whole minutes, so "-timeout 30" gives a 30 minute duration. A
            // non-numeric value such as "abc" reaches the catch and leaves no timeout at all.
            if (command_line.hasOption("timeout"))
                timeout = Duration.scaleToDuration(Integer.parseInt(command_line.getOptionValue("timeout", "0")), Duration.Unit.MINUTES);
          }
        catch (NumberFormatException e)
          {
            timeout = null;
          }

        // The executor takes the opposite sense, so this flag is negated when the parameters are
        // built.
        boolean no_monitor_zero = command_line.hasOption("no-monitor-zero");

        WptRepository repository = null;

        try
          {
            HeadlessLoadtestExecutor.Parameters params = new HeadlessLoadtestExecutor.Parameters(repository_name,
                                                                                                 load_configuration_name,
                                                                                                 engines_list,
                                                                                                 servers_list,
                                                                                                 timeout,
                                                                                                 !no_monitor_zero,
                                                                                                 terminate_cloud_engines);
            HeadlessLoadtestExecutor.Result result = new HeadlessLoadtestExecutor().execute(params);
            // Kept in a local so the finally block can close it. If execute throws, this stays
            // null and nothing is closed here.
            repository = result._repository;

            File result_destination;

            if (command_line.getOptionValue("o") != null)
                result_destination = new File(command_line.getOptionValue("o"));
            else
                result_destination = WptRepository.generateWptFilepathForTestResult(new File(repository_name).getParentFile(), result._test_result);

            // Saving happens before the report is written. A failing report therefore still leaves
            // the saved file on disk but ends with exit code -1 through the generic handler.
            new TestResultSaver(result._repository, result._test_result, result_destination).execute();

            System.out.println("Repository saved.");

            String report_path = command_line.getOptionValue("r");

            if (report_path != null)
              {
                File report_destination = new File(report_path);

                String report_name = result_destination.getName().lastIndexOf(".") < 0 ? result_destination.getName() : result_destination.getName().substring(0, result_destination.getName().lastIndexOf("."));

                new TestReportSaver(result._test_result, report_destination).execute();
              }

            return 0;
          }
        catch (HeadlessLoadtestExecutor.HeadlessLoadTestException e)
          {
            System.err.println(e.getMessage());
            return e.getExitCode();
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
            // Runs after every return and catch above, including the success path.
            if (repository != null)
                repository.close();
          }
      }


    /**
     * -o, -r, -t, -e and -s take a value; -d and --no-monitor-zero are plain flags; -timeout is a
     * single multi-letter option whose value is in minutes.
     */
    @Override
    protected void addCommandLineOptions(Options options)
      {
        options.addOption("o", "output", true, "file path to write the load test results (in .wpt format)");
        options.addOption("r", "report", true, "file path to write the report");
        options.addOption("t", "test-profile", true, "test profile to execute");
        options.addOption("e", "engines", true, "(Deprecated) load engines to use (by hostname or IP address)");
        options.addOption("s", "servers", true, "server monitors to observe (by hostname or IP address)");
        options.addOption("d", "debug", false, "debug mode");
        options.addOption("k", "kill-cloud-instances", true, "terminate cloud instances on completion");
        options.addOption("timeout", true, "timeout in minutes");
        options.addOption(null, "no-monitor-zero", false, "don't terminate a zero-user test");

        // Adding the group registers -k again, this time without an argument, alongside -nk.
        // Commons CLI rejects a command line that selects both options of one group.
        OptionGroup auto_terminate_cloud = new OptionGroup();
        auto_terminate_cloud.addOption(new Option("k", "kill-cloud-instances", false, "enable termination of cloud instances on completion"));
        auto_terminate_cloud.addOption(new Option("nk", "no-kill-cloud-instances", false, "disable termination of cloud instances on completion"));
        options.addOptionGroup(auto_terminate_cloud);
      }


    @Override
    protected String getTargetsDescription()
      {
        return "repository";
      }
  }
