/*
 * Base class for CLI subcommands. The constructor builds an option set holding -w and lets the
 * subclass add its own options. The final execute(String[]) parses the arguments against that set,
 * writes the workspace and preferences locations into SystemProperties, and turns on dumb
 * controller mode. It then hands the parsed CommandLine to the subclass's execute. Parse errors go
 * straight to printHelp, which returns -1.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * CLI handler with the minimal functionality.
 * This class handles parsing the command line arguments,
 * initialize application properties (workspace location) and
 * handle displaying help.
 */
public abstract class BaseCLIHandler implements CLIHandler {
	protected Options _options;
	protected String _workspace_location;
	protected String _config_file_location;
	
	/**
	 * addCommandLineOptions is an overridable call made from the constructor, so it runs before
	 * any subclass field initializers; implementations must not depend on subclass state.
	 */
	protected BaseCLIHandler(){
		_options = createBaseOptions();
		addCommandLineOptions(_options);
	}
	
	final public int execute(String[] args){
		CommandLineParser parser = new PosixParser();
		CommandLine command_line;
		// An unrecognized option prints only its message, and any other parse error prints a stack
		// trace; both then show help and return -1 without touching SystemProperties.
		try {
			command_line = parser.parse(_options, args);
		} catch (UnrecognizedOptionException e) {
			System.err.println(e.getLocalizedMessage());
			return printHelp();
		} catch (ParseException e) {
			e.printStackTrace();
			return printHelp();
		}
		
		Debug.log.setEchoToConsole(false); // no output to any console
		
		_workspace_location = command_line.getOptionValue("w");
		// Without -w the workspace defaults to e.g. /home/u/PeltaNor.
		if(_workspace_location == null){
			_workspace_location = new StringBuilder()
			    .append(System.getProperty("user.home"))
			    .append(File.separator)
			    .append("PeltaNor")
			    .toString()
			    ;
		}
		SystemProperties.setWorkspaceLocation(_workspace_location);
		// Derived from the resolved workspace, e.g.
		// /home/u/PeltaNor/.metadata/.plugins/com.dalvinia.util, so it must follow
		// the default above.
		SystemProperties.setPreferencesFileLocation(new StringBuilder()
			.append(_workspace_location)
			.append(File.separator)
			.append(".metadata")
			.append(File.separator)
			.append(".plugins")
			.append(File.separator)
			.append("com.dalvinia.util")
			.toString()
			);
		
		SystemProperties system_properties = SystemProperties.getInstance();
		// Set before delegating, so every subclass execute runs in dumb controller mode.
		system_properties.setDumbControllerMode(true);		
		
		return execute(command_line);		
	}
	
	private Options createBaseOptions(){
		Options options = new Options();
		
		options.addOption("w", true, "workspace location (default is <home>/PeltaNor)");
		
		return options;
	}
		
	protected abstract void addCommandLineOptions(Options options);
	
	protected abstract int execute(CommandLine command_line);
	
	protected int printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		// The usage line is built from the subclass's command name and target description, e.g.
		// "cli replay [options] <targets>", and the option table lists -w plus the subclass
		// options.
		formatter.printHelp("cli " + getCommandName() + " [options] " + getTargetsDescription(), _options);
		
		return -1;
	}
	
	protected abstract String getCommandName();
	
	protected abstract String getTargetsDescription();
}
