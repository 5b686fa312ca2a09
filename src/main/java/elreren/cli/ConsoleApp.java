package elreren.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * a console application.
 */
public abstract class ConsoleApp {         

	private String _name;
	private String _usage;
	protected CommandLine _cmdLine;

	public ConsoleApp(String appName, String[] args) {
		_name = appName;
		// The usage text is loaded before parsing so printUsageAndExit can show it.
		loadUsage();
		_cmdLine = new CommandLine(args);
		// Running with no arguments prints the usage and exits with status 1.
		if (_cmdLine.getNumOptions() == 0) { 
			printUsageAndExit();
		}
	}

	protected CommandLine getCommandLine() {
		return _cmdLine;
	}
	
	/**
	 * reads the usage file.
	 */
	private void loadUsage() {
		// The usage text comes from "<appName>.usage" on the system class path; on any failure
		// only a message is printed.
		URL usageResource = ClassLoader.getSystemResource(_name + ".usage");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(usageResource.openStream()))) {
			String usageLine;
			_usage = "";
			while ((usageLine = br.readLine()) != null) {
				_usage += usageLine + "\n";
			}

		} catch (Exception ex) {
			System.out.println("Couldn't find " + _name + ".usage");
		}
	}

	public void printUsage() {
		System.out.println(_usage);
	}

	public void printUsageAndExit() {
		printUsage();
		System.exit(1);
	}

	/**
	 * interpret and execute a command line. The method named like the first
	 * command-line option is called with the whole CommandLine.
	 */
	public final void startApp() {
		try {
			// The first option's name is used as the method name exactly as typed.
			runCommand(_cmdLine.getFirstOption().getName(), _cmdLine);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// Any failure, a missing method included, prints the trace and exits with status 1.
			System.exit(1);
		}
	}


	/**
	 * runCommand("commandOption", cmdLine) invokes the public method named
	 * <code>optionName</code> via reflection, passing the CommandLine.
	 */
	protected void runCommand(String optionName, CommandLine cmdLine) throws Throwable {
		// The target must be a public method taking exactly one CommandLine; errors it throws
		// arrive wrapped in InvocationTargetException.
		getClass()
			.getMethod(optionName, new Class[] { cmdLine.getClass()})
			.invoke(this, new Object[] { cmdLine });
	}
}
