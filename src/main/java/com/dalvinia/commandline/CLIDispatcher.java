/*
 * Entry point that picks a subcommand handler from the first argument and runs it with the
 * remaining arguments. main and execute(String[]) take the utils directory from the parent of the
 * config file location and pass the version "pre-4.2". mainViaCliLauncher takes both values from
 * the launcher, and both paths reach one private execute. Before the handler runs, that method
 * writes the utils and config locations, the application mode and a version override from the
 * utils directory name into global state, then prints the edition and version.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.privilege.ApplicationMode;

import java.io.File;

/**
 * Start point and dispatcher for all CLI functionality.
 */
public class CLIDispatcher {
	/**
	 * version string of the CLI launcher that should be used.
	 * 
	 * if a launcher uses a different version string, a mismatch
	 * warning is printed.
	 */
	private static final String EXPECTED_CLI_LAUNCHER_VERSION_STRING = "5.0-1";
	
	public static void main(String args[]) {
		
		int result = new CLIDispatcher().execute(args);
		System.exit(result);
	}

	public int execute(String args[]){
		String version_string = "pre-4.2";
		// The parent of the configured config file location, made absolute, becomes the utils
		// directory.
		String current_working_directory_string = new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParentFile().getPath();
		return execute(args,version_string,new File(current_working_directory_string));		
	}
	
	public int mainViaCliLauncher(String args[],String version_string,File utils_path){
		return execute(args,version_string,utils_path);
	}
	
	private int execute(String args[],String version_string,File utils_path) {
		Debug.setLogger(new FileAndConsoleLogger());
		
		// The version is only compared, never enforced: a mismatch prints a warning and execution
		// continues. The "pre-4.2" string from execute(String[]) always produces this warning.
		if (!EXPECTED_CLI_LAUNCHER_VERSION_STRING.equals(version_string)){
			System.err.println(TextFactory.getText("CLIDispatcher.version_mismatch", EXPECTED_CLI_LAUNCHER_VERSION_STRING,version_string));
		}

		if (args.length == 0)
        {
			return printUsage();
        }
 
        // all arguments minus the first argument
        String handler_args[] = new String[args.length - 1];
        
        // Drops the command word, e.g. {"replay","-w","/ws","t1"} gives {"-w","/ws","t1"}.
        System.arraycopy(args, 1, handler_args, 0, handler_args.length);
		
		// Lowercased, so "Replay" and "REPLAY" select the same handler; an unknown command prints
		// usage and returns -1.
		String command = args[0].toLowerCase();
		CLIHandler handler = null;
		if (command.equals("replay")) {
            handler = new ReplayHandler();
        }
        if (command.equals("execute")) {
            handler = new TestExecutionHandler();
        }
        if (command.equals("ssl")) {
            handler = new SSLCertAuthHandler();
        }
        if (handler == null) {
            return printUsage();
        }
               
        ApplicationMode application_mode = ApplicationMode.getInstance();
        application_mode.notifyNewMode();
        
        SystemProperties.setUtilsLocation(utils_path.getPath());
       
        // The config location is the "config" subdirectory of the utils path, stored with a
        // trailing separator.
        SystemProperties.setConfigFileLocation(new File(utils_path,"config").getAbsolutePath() + File.separator);
        setVersionOverride(utils_path); // take the version from the name of the utils directory in use
        announceVersion();
    
		return handler.execute(handler_args);
	}
	
	private static void announceVersion() {
		System.out.println(TextFactory.getText("console.announce_edition", ApplicationMode.getInstance().getBestLicensedMode(),SystemProperties.getInstance().getSoftwareVersion()));
	}
	
	private void setVersionOverride(File utils_path){
		String directory_name = utils_path.getName();
		int index = 0;
		// Skips leading non-digits, e.g. "utils5.0-1" becomes "5.0-1"; a name with no digit yields
		// "unversioned".
		while (index < directory_name.length()){
			if (Character.isDigit(directory_name.charAt(index))) break;
			index++;
		}
		directory_name = directory_name.substring(index);
		if (directory_name.length() == 0) {
			directory_name = "unversioned";
		}
		SystemProperties.getInstance().setSoftwareVersionOverride(directory_name);
	}
	
	private int printUsage(){
		System.out.println("Usage: cli COMMAND [options] [target [target2 [target3] ...]]");
		
		System.out.println("Commands:");
		System.out.println("  execute - execute a load test");
		System.out.println("  replay - replay one or more testcases");
		iSystem system = SystemFactory.getInstance().getSystem();
		// "ssl" is listed only on OS X, although execute dispatches it on any system.
		if (system.isOSX()) {
			System.out.println("  ssl - install certificate authority");
		}
		
		return -1;
	}
}
