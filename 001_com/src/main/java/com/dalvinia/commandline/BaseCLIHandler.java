/*
 * Provides the shared command-line flow for subcommands. The constructor builds the options once,
 * from a base workspace option plus whatever the subclass adds. execute then parses the arguments;
 * on a parse error it prints usage and returns -1. Otherwise it stores the workspace and
 * preferences locations in SystemProperties before handing the parsed line to the subclass.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

public abstract class BaseCLIHandler
  implements CLIHandler
{
  protected BaseCLIHandler()
  {
    // Base options must exist first so that subclasses add to the same set; addCommandLineOptions
    // runs here, before the subclass's own field initializers have run.
    _options = createBaseOptions();
    addCommandLineOptions( _options );
  }
  
  @Override
  public final int execute( String[] args )
  {
    CommandLine command_line = null;
    try
    {
      command_line = new PosixParser().parse( _options, args );
    }
    catch( UnrecognizedOptionException ex )
    {
      // An unknown option prints only its message, while other parse errors print a stack trace;
      // both end by printing usage.
      System.err.println( ex.getLocalizedMessage() );
      return printHelp();
    }
    catch( ParseException ex )
    {
      ex.printStackTrace();
      return printHelp();
    }

    Debug.log.setEchoToConsole( false );
    
    _workspace_location = command_line.getOptionValue( "w" );
    if( _workspace_location == null )
    {
      // For example, a home of /home/u gives /home/u/PeltaNor.
      _workspace_location = System.getProperty("user.home") + File.separator + "PeltaNor";
    }
    // The workspace is recorded before the preferences path, which is built from the same value.
    SystemProperties.setWorkspaceLocation( _workspace_location );

    // Set the preferences file location inside the workspace metadata.
    SystemProperties.setPreferencesFileLocation(
        _workspace_location + File.separator + ".metadata" + File.separator + ".plugins" + File.separator + "com.dalvinia.util" );

    SystemProperties.getInstance().setDumbControllerMode( true );
    
    return execute( command_line );
  }
  
  private Options createBaseOptions()
  {
    Options options = new Options();
    options.addOption( "w", true, "workspace location (default is <home>/PeltaNor)" );
    return options;
  }
  
  protected int printHelp()
  {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp( "cli " + getCommandName() + " [options] " + getTargetsDescription(), _options );
    // -1 marks failure to the caller, the same value the dispatcher returns when it prints its own
    // usage.
    return -1;
  }

  protected abstract int execute( CommandLine command_line );
  protected abstract void addCommandLineOptions( Options options );
  protected abstract String getCommandName();
  protected abstract String getTargetsDescription();
  
  protected String _config_file_location;
  protected String _workspace_location;
  protected Options _options;
}
