package com.dalvinia.commandline;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.privilege.ApplicationMode;

import java.io.File;

public class CLIDispatcher
{
  public static void main(String[] args)
  {
    System.exit( new CLIDispatcher().execute( args ) );
  }

  public int execute( String[] args )
  {
    // Without the launcher, the version string never matches, so the mismatch warning always
    // prints. The install directory is the parent of the current config location.
    return execute( args, "pre-4.2", new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParentFile() ); 

  }
  
  // Entry point used by the launch script, which supplies its version and the install dir.
  public int mainViaCliLauncher( String[] args, String cli_launcher_version_string, File wpiutils_path )
  {
    return execute( args, cli_launcher_version_string, wpiutils_path ); 
  }

  // Update this whenever the CLI launch scripts are updated.
  private static final String EXPECTED_CLI_LAUNCHER_VERSION_STRING = "5.0-1";
  private int execute( String[] args, String cli_launcher_version_string, File wpiutils_path )
  {
    Debug.setLogger( new FileAndConsoleLogger() );
    
    // Check for compatibility with the launch script.
    if( ! EXPECTED_CLI_LAUNCHER_VERSION_STRING.equals( cli_launcher_version_string ) )
    {
      // A mismatch only warns, and dispatch continues.
      System.err.println( TextFactory.getText( "CLIDispatcher.version_mismatch", new Object[] { EXPECTED_CLI_LAUNCHER_VERSION_STRING, cli_launcher_version_string } ) );
    }
    
    if( args.length == 0 )
    {
      return printUsage();
    }
    // The first argument picks the handler and the rest pass through. For example,
    // ["replay","a","b"] gives handler_args ["a","b"]. Matching is case-insensitive.
    String[] handler_args = new String[ args.length - 1 ];
    System.arraycopy( args, 1, handler_args, 0, handler_args.length );
    String command = args[ 0 ].toLowerCase();
    
    CLIHandler handler = null;
    // An unknown command leaves handler null. ssl is accepted on every OS, even though usage lists
    // it only on OS X.
    if( command.equals( "replay" ) )
    {
      handler = new ReplayHandler();
    }
    if( command.equals( "execute" ) )
    {
      handler = new TestExecutionHandler();
    }
    if( command.equals( "ssl" ) )
    {
      handler = new SSLCertAuthHandler();
    }
    
    if( handler == null )
    {
      return printUsage();
    }

    // Get and cache the licensed mode.
    ApplicationMode.getInstance().notifyNewMode(); 

    // The utils location, config location and version override must all be set before
    // announceVersion and the handler read them.
    SystemProperties.setUtilsLocation( wpiutils_path.getPath() );
    
    // Set the absolute location of the "config" folder. This must happen before anything that loads
    // system properties files or license key files.
    SystemProperties.setConfigFileLocation( new File( wpiutils_path, "config" ).getAbsolutePath() + File.separator );
    setVersionOverride( wpiutils_path );
    
    // Announce edition and version.
    announceVersion();
    
    return handler.execute( handler_args );
  } 

  private static void announceVersion()
  {
    System.out.println( TextFactory.getText( "console.announce_edition", 
                                             new Object[] { ApplicationMode.getInstance().getBestLicensedMode(),
                                                            SystemProperties.getInstance().getSoftwareVersion() } ) );
  }
  
  private void setVersionOverride( File wpiutils_path )
  {
    // Derive the version override from the installation directory name.
    String s = wpiutils_path.getName();
    
    // Skip any leading non-numeric characters
    int i;
    for( i = 0; i<s.length(); i++ )
    {
      if( Character.isDigit( s.charAt( i ) ) )
      {
        break;
      }
    }
    // Only leading non-digits are dropped. For example, "wpi5.0-beta" gives "5.0-beta", and
    // "tools" gives an empty string, which is replaced below.
    s = s.substring( i );
    
    // Set to default if no version remains
    if( s.length() == 0 )
    {
      s = "unversioned";
    }
    
    SystemProperties.getInstance().setSoftwareVersionOverride( s );

  }
  
  private int printUsage()
  {
    System.out.println( "Usage: cli COMMAND [options] [target [target2 [target3] ...]]" );
    System.out.println( "Commands:" );
    System.out.println( "  execute - execute a load test" );
    System.out.println( "  replay - replay one or more testcases" );
    iSystem system = SystemFactory.getInstance().getSystem();
    if( system.isOSX() )
    {
      System.out.println( "  ssl - install certificate authority" );
    }
    // This becomes the process exit status through main.
    return -1;
  }
}
