/*
 * Gives operating-system-neutral defaults for iSystem: every OS check answers false, optional
 * services return null, and steal percent returns -1. It also provides shared helpers.
 * executeAndRead runs a command and returns its stdout followed by its stderr. getLocalHostname
 * and getBestRMIAddress work out a name or address for this host, falling back step by step.
 * getRunningProcessList hands the task list to a parser chosen for this system.
 */
package com.aldelix.trainer.server;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessListParser;
import com.dalvinia.process.RunningProcessList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public abstract class AbstractSystem implements iSystem {

  private String _name = null;
  private String _version = null;

  /////////////////////////////////////////////////////////////////

  public boolean isWindows() { return false;  }
  public boolean isLinux() { return false; }
  public boolean isSolaris() { return false; }
  public boolean isOSX() { return false; }

  /**
   * A value of -1 means steal time is not measured by this default.
   */
  public int getStealPercent() throws Exception { return -1; }
  public int getDiskUtilization() throws Exception
  {
    throw new Exception( "Disk utilization not yet implemented for " + this.getClass().getSimpleName() );
  }

  /**
   * Builds the path from the running JVM's java.home, so the keytool of that same runtime is used.
   */
  public String getKeytool()
  {
    String home = System.getProperties().getProperty("java.home");
    return home + "/bin/keytool";
  }

  /**
   * Reads stdout to its end while stderr is drained meanwhile. The result holds stdout lines, then
   * stderr lines, each ending in a newline.
   */
  public String executeAndRead(String cmd) throws RuntimeException, IOException
  {
    Process proc = Runtime.getRuntime().exec(cmd);
    StringBuilder result = new StringBuilder();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // stderr is copied on its own thread so the child process cannot block on a full stderr pipe
    // while stdout is still being read here.
    Thread error_reader = StreamUtils.asyncTransfer( proc.getErrorStream(), errors, 256, false );

    // Collect whatever comes out on stdout, then on stderr.
    //
    LineNumberReader reader = new LineNumberReader( new InputStreamReader(proc.getInputStream()) );
    try
    {
    String line = reader.readLine();
    while( line != null )
    {
      result.append( line );
      result.append( '\n' );
      line = reader.readLine();
    }

    // Waits until the copier has taken all of stderr, so the bytes read below are complete.
    try { error_reader.join(); }
    catch( InterruptedException e )
    {
      // Restores the interrupt flag before turning the interruption into an I/O exception for the
      // caller.
      Thread.currentThread().interrupt();
      throw new java.io.InterruptedIOException();
    }
    reader = new LineNumberReader( new InputStreamReader(new ByteArrayInputStream(errors.toByteArray())) );
    line = reader.readLine();
    while( line != null )
    {
      result.append( line );
      result.append( '\n' );
      line = reader.readLine();
    }

    reader.close();
    }
    finally
    {
      // Both process streams are closed even when reading fails partway.
      proc.getInputStream().close();
      proc.getErrorStream().close();
    }

    return result.toString();
  }

  /////////////////////////////////////////////////////////////////

  public String getName() { return _name; }
  public void setName( String name ) { _name = name; }

  public String getVersion() { return _version; }
  public void setVersion( String version ) { _version = version; }
  public String getTcpExecutableFileNameSuffix() { return ""; }

  public SystemPerformanceMonitor<?> getLocalPerformanceMonitor() { return null; }

  public SystemCertificateStore getRootCertificateStore( boolean throw_on_error ) throws IOException { return null; }

  public String getLocalHostname()
  {
    String hostname;
    try { hostname = InetAddress.getLocalHost().getCanonicalHostName(); }
    catch( UnknownHostException e )
    {
      // Fall back to the output of the hostname command.
      //
      Debug.log.out( TextFactory.getText("console.name_resolution_failed") );
      // The trailing newline that executeAndRead appends is trimmed off.
      try { hostname = executeAndRead("hostname").trim(); }
      catch( Exception ee )
      {
        ee.printStackTrace();
        // Used when both name lookup and the hostname command fail.
        hostname = "unknown";
      }
    }

    return hostname;
  }

  public ProcessKiller getProcessKiller() { return null; }

  public ShutdownRequest createShutdownRequest() { return null; }

  /**
   * When the java.rmi.server.hostname property is set, none of the lookups run and null is
   * returned. Otherwise it tries, in order, the agent RMI address, the engine RMI address, the
   * local host name when it is not a loopback address, and then the first non-loopback IPv4
   * address found on any interface.
   */
  public String getBestRMIAddress()
  {
    String best = null;

    if( System.getProperty("java.rmi.server.hostname") == null )
    {
      SystemProperties system_props = SystemProperties.getInstance();

      String rmi_hostname = system_props.getAgentRMIAddress();
      if( rmi_hostname != null ) return rmi_hostname;

      rmi_hostname = system_props.getEngineRMIAddress();
      if( rmi_hostname != null ) return rmi_hostname;
      else best = rmi_hostname;

      try
      {
        // A local host that resolves to a loopback address is skipped, because other machines
        // could not reach it.
        InetAddress addr = InetAddress.getLocalHost();
        if( addr.isLoopbackAddress() == false )
          return addr.getHostName();    // *** EXIT POINT ****
      }
      catch( UnknownHostException uhe )
      {
        Debug.log.out( TextFactory.getText("console.name_resolution_failed") );
      }

      try
      {
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

        while( en.hasMoreElements() )  // Look through all interfaces for an IPv4 that is not loopback.
        {
          NetworkInterface intf = en.nextElement();
          Enumeration<InetAddress> inet_addresses =  intf.getInetAddresses();

          while( inet_addresses.hasMoreElements() )
          {
            InetAddress addr = inet_addresses.nextElement();
            if( !addr.isLoopbackAddress() && !addr.getHostAddress().contains(":") ) // IPv6 addresses contain colons.
              return addr.getHostAddress();   // **** EXIT POINT ****
          }
        }
      }
      catch( Exception ex )
      {
        // A failure while listing interfaces is only logged, and the method falls through to
        // return best.
        Debug.log.out( TextFactory.getText("console.no_network") );
        ex.printStackTrace();
      }
    }

    // best is still null here, so the caller gets null when no step found an address.
    return best;  // **** EXIT POINT ****
  }

  public RemoteNetworkConfigurationLookup getNetworkConfigLookup()  { return null;  }

  public RunningProcessList getRunningProcessList() throws IOException
  {
    // Passes this system so a parser suited to it can be chosen, and null comes back when none
    // applies.
    ProcessListParser parser = ProcessListParser.getParser( this );
    if( parser == null ) return null;

    return parser.parseProcessList( getTaskList() );
  }
}
