/*
 * Picks a handler from the first argument (replay or execute) and returns its exit code. The
 * launcher directory comes either from the current config location's parent folder or from the
 * caller of mainViaCliLauncher. Before the handler runs, the config location is moved to that
 * directory's config subfolder and a version override is set, so both steps must stay ahead of
 * cli.execute.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;

import java.io.File;

public class CLIDispatcher
{
	public static void
	main(String[] args)
	{
		System.exit(new CLIDispatcher().execute(args));
	}

	public int
	execute(String[] args)
	{
		// Without a launcher this tag never equals the expected string, so the mismatch warning
		// always prints on this path.
		return execute(args, "pre-4.2",
			       new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParentFile());
	}

	public int
	mainViaCliLauncher(String[] args, String launcherVersion, File launcherDirectory)
	{
		return execute(args, launcherVersion, launcherDirectory);
	}

	private int
	execute(String[] args, String launcherVersion, File launcherDirectory)
	{
		if(!EXPECTED_CLI_LAUNCHER_VERSION_STRING.equals(launcherVersion))
		{
			System.err.println(TextFactory.getText("CLIDispatcher.version_mismatch", EXPECTED_CLI_LAUNCHER_VERSION_STRING, launcherVersion));
		}
		
		if(args.length == 0)
		{
			return printUsage();
		}

		// Drops the command word: {"replay", "a.wpt"} leaves {"a.wpt"}.
		String[] args1 = new String[args.length - 1];
		System.arraycopy(args, 1, args1, 0, args1.length);
		String command = args[0].toLowerCase();
		CLIHandler cli = null;
		if (command.equals(ReplayHandler.COMMAND_REPLAY))
		{
			cli = new ReplayHandler();
		}
		if (command.equals(TestExecutionHandler.COMMAND_EXECUTE))
		{
			cli = new TestExecutionHandler();
		}

		// An unknown command prints usage and returns -1 without touching the config location.
		if(cli == null)
		{
			return printUsage();
		}
		
		SystemProperties.setConfigFileLocation(new File(launcherDirectory, "config").getAbsolutePath() + File.separator);
		setVersionOverride(launcherDirectory);
		return cli.execute(args1);
	}

	private void
	setVersionOverride(File launcherDirectory)
	{
		// Strips leading non-digits from the directory name: "cli5.0" becomes "5.0.cli", and
		// "launcher" becomes "unversioned.cli".
		String version = launcherDirectory.getName();
		int i = 0;
		while(i < version.length() && !Character.isDigit(version.charAt(i))) i++;
		
		version = version.substring(i);
		if(version.length() == 0)
		{
			version = "unversioned";
		}
		
		version = version + ".cli";
		SystemProperties.getInstance().setSoftwareVersionOverride(version);
		System.err.println(SystemProperties.getInstance().getSoftwareVersion());
	}

	private int
	printUsage()
	{
		System.out.println("Usage: cli COMMAND [options] [target [target2 [target3] ...]]");
		System.out.println("Commands:");
		System.out.println("  execute - execute a load test");
		System.out.println("  replay - replay one or more testcases");
		return -1;
	}
	
	private static final String EXPECTED_CLI_LAUNCHER_VERSION_STRING = "5.0-1";
}
