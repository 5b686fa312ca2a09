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

/**
 * Base class for specific extensions of {@link iSystem}.
 */
@SuppressWarnings("static-method")
public abstract class AbstractSystem implements iSystem
{
  /**
   * Return whether this instance is a Windows platform.<p>
   * This default implementation always returns false;
   * classes which support Windows should override.  
   * @return Whether this instance is a Windows platform.
   */
  public boolean isWindows()
  {
    // Default implementation: subclasses override only the check for the platform they support.
    return false;
  }
  
  public boolean isLinux()
  {
    return false;
  }
  
  public boolean isSolaris()
  {
    return false;
  }
  
  public boolean isOSX()
  {
    return false;
  }
  
  /**
   * {@inheritDoc} 
   * <p>
   * This implementation always returns {@code -1}; override to return a valid result 
   */
  public int getStealPercent() throws Exception
  {
    // -1 means no value is available on this platform.
    return -1;
  }
  
  /**
   * {@inheritDoc}
   *
   * This implementation always throws an {@code Exception}; override to return a valid result 
   */
  public int getDiskUtilization() throws Exception
  {
    // Always throws, so callers must be ready for an exception until a subclass overrides this.
    throw new Exception("Disk utilization not yet implemented for " + this.getClass().getSimpleName()); //NON-NLS
  }
  
  public String getKeytool()
  {
    // The path is built from the home of the running JVM, and no file suffix is added.
    return System.getProperties().getProperty("java.home") + "/bin/keytool"; //NON-NLS-NON-NLS
  }
  
  /**
   * Runs the command and returns all standard-output lines, then all standard-error lines, each
   * ending in '\n'. A command that prints nothing gives "".
   */
  public String executeAndRead(String command) throws RuntimeException, java.io.IOException 
  {
    Process process = Runtime.getRuntime().exec(command);
    StringBuilder output = new StringBuilder();
    // Standard error is drained meanwhile, so a child that fills that pipe cannot block.
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    Thread error_reader = StreamUtils.asyncTransfer(process.getErrorStream(), errors, 256, false);
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(process.getInputStream()));
    try
    {
    String line = reader.readLine();
    while (line != null) 
    {
      output.append(line);
      output.append('\n');
      line = reader.readLine();
    }
    // The error output is added only after standard output reaches end of stream, so the two are
    // never interleaved in the result.
    try
    {
      error_reader.join();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new java.io.InterruptedIOException();
    }
    reader = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(errors.toByteArray())));
    line = reader.readLine();
    while (line != null) 
    {
      output.append(line);
      output.append('\n');
      line = reader.readLine();
    }
    reader.close();
    }
    finally
    {
      process.getInputStream().close();
      process.getErrorStream().close();
    }
    
    return output.toString();
  }

  /**
   * Returns the name set via {@link #setName(String)}.
   * @return The system name, or {@code null} if none was set.
   */
  public String getName()
  {
    return _name;
  }
  
  /**
   * Sets the name returned by {@link #getName()}.
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * Returns the version set via {@link #setVersion(String)}.
   */
  public String getVersion()
  {
    return _version;
  }
  
  public void setVersion(String new_version)
  {
    _version = new_version;
  }

  /**
   * {@inheritDoc}
   * <p>
   * This implementation returns the empty string;
   * override to return an appropriate suffix, for example ".exe" on Windows.
   */
  public String getTcpExecutableFileNameSuffix() 
  {
    return "";
  }

  /**
   * {@inheritDoc}
   * <p>
   * This implementation returns {@code null}.  Override to return an actual performance monitor.
   */
  public SystemPerformanceMonitor<?> getLocalPerformanceMonitor() 
  {
    return null;
  }

  public SystemCertificateStore getRootCertificateStore(boolean user) throws IOException
  {
    return null;
  }

  /** 
   * {@inheritDoc}
   * If an {@link UnknownHostException} occurs then this method will 
   * invoke {@code executeAndRead("hostname")}.
   */ 
  public String getLocalHostname()
  {
    String hostname;
    try
    {
      // If the reverse lookup cannot produce a fully qualified name, this yields the address text
      // instead.
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch(UnknownHostException name_resolution_failed)
    {
      Debug.log.out(TextFactory.getText("console.name_resolution_failed")); //NON-NLS
      try
      {
        hostname =  executeAndRead("hostname").trim();
      }
      catch(Exception hostname_command_failed)
      {
        hostname_command_failed.printStackTrace();
        // Fallback when both lookups fail, so this method never returns null.
        hostname = "unknown";
      }
    }
    return hostname;
  }

  /**
   * Returns {@code null}, should be overridden to return OS-specific implementations.
   * @see iSystem#getProcessKiller()
   */
  public ProcessKiller getProcessKiller()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   * Returns {@code null}, should be overridden to return OS-specific implementations.
   */
  public ShutdownRequest createShutdownRequest()
  {
    return null;
  }
  
  /**
   * Returns a viable address on this machine which can be used for binding RMI sockets.
   * @return A viable address on the local host, or {@code null} if no suitable address was found. 
   * This method returns {@code null} when the {@code java.rmi.server.hostname} property is set.
   */
  public String getBestRMIAddress()
  {
    String bestRMIAddress = null;
    // An explicit java.rmi.server.hostname takes precedence; null is returned so the caller keeps
    // that setting.
    if (System.getProperty("java.rmi.server.hostname") == null)//Not to define hostname in case of property has already defined
    {
      // Lookup order: agent property, engine property, local host name, first non-loopback IPv4
      // interface address. The first non-null result wins.
      SystemProperties sysprops = SystemProperties.getInstance();
      
      // Check for Agent properties
      bestRMIAddress = sysprops.getAgentRMIAddress();
      if (bestRMIAddress != null)
      {
        return bestRMIAddress;
      }
  
      // Check for Engine properties
      bestRMIAddress = sysprops.getEngineRMIAddress();
      if (bestRMIAddress != null)
      {
        return bestRMIAddress;
      }
  
      try
      {
        // First try local host - the common case
        InetAddress my_address = InetAddress.getLocalHost();
        // A loopback local host is not reachable from other machines, so fall through to interface
        // enumeration.
        if (!my_address.isLoopbackAddress())
        {
          // This branch returns a host name; the enumeration below returns an address literal.
          return my_address.getHostName();
        }
      }
      catch (UnknownHostException name_resolution_failed)
      {
        Debug.log.out(TextFactory.getText("console.name_resolution_failed")); //NON-NLS
      }
  
      try
      {
        // Now enumerate all interfaces for a non-loopback IPv4 address
        for (Enumeration<NetworkInterface> net_interfaces = NetworkInterface.getNetworkInterfaces();
             net_interfaces.hasMoreElements();)
        {
          NetworkInterface net_interface = net_interfaces.nextElement();
          for (Enumeration<InetAddress> address_list = net_interface.getInetAddresses();
               address_list.hasMoreElements();)
          {
            InetAddress address = address_list.nextElement();
            if (!address.isLoopbackAddress())
            {
              String address_string = address.getHostAddress();
              // Any address text containing ':' is taken as IPv6 and skipped. The first IPv4
              // address in enumeration order wins.
              if (!address_string.contains(":")) //NON-NLS
              {
                return address.getHostAddress();
              }
            }
          }
        }
      }
      catch (Exception cannot_enumerate_network_interfaces)
      {
        Debug.log.out(TextFactory.getText("console.no_network")); //NON-NLS
        cannot_enumerate_network_interfaces.printStackTrace();
      }
    }
    
    // Only reached with null: either the property was set or no suitable address was found.
    return bestRMIAddress;
  }

  /**
   * Returns {@code null}; override to return actual lookup.
   */
  public RemoteNetworkConfigurationLookup getNetworkConfigLookup()
  {
    return null;
  }

  /** 
   * {@inheritDoc}
   * <p>
   * Based listing returned by {@link #getTaskList()} and the 
   * parser referenced by {@link ProcessListParser#getParser(iSystem)}.  If 
   * {@code ProcessListParser.getParser} returns {@code null} then this later 
   * call will not be invoked and no list will be present.
   */
  @Override
  public RunningProcessList getRunningProcessList() throws IOException
  {
    ProcessListParser parser = ProcessListParser.getParser(this);
    if (parser == null)
    {
      // no parser available for this system
      return null;
    }
    
    // getTaskList is called only when a parser exists; otherwise the result is null, not an empty
    // list.
    return parser.parseProcessList(getTaskList());
  }

  private String _name = null;
  private String _version = null;
}
