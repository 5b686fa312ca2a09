package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as a factory for new NIC addresses.
 * The set of addresses we can use will be stored
 * in the preferences directory in a file called
 * networks.txt.
 *
 */
public class NetworkAddressFactory
{
  /**
   * Null means no configuration file or a failed read. Empty means the file had no entries.
   * getNextAddress returns null in both cases.
   */
  private static List<InetAddress> _listAddresses = null;
  /**
   * Round-robin position into _listAddresses, reset on every reload.
   */
  private static int _index = 0;
  private static InetAddress _addressLocal = null;
  private static String NETWORK_FILENAME = "networks.txt";


  public static boolean _debug_assign = DebugProperties.getDebugState("NetworkAddressFactory.assign");
  public static boolean _debug_multipleip = DebugProperties.getDebugState("NetworkAddressFactory.dump_addresses");

  public static final SimpleFilePath INTERFACE_CONFIGURATION_FILE = new FilePath(SystemFileBase.PREFERENCES, NETWORK_FILENAME);
  public static final SimpleFilePath INTERFACE_DETECTION_FILE = new FilePath(SystemFileBase.PREFERENCES, "available_networks.txt");

  // Can't instantiate this class.
  private NetworkAddressFactory()
  {
  }

  /**
   * Returns the next address used by the factory,
   * or null if no such address should be used.
   */
  public static synchronized InetAddress getNextAddress()
  {
    if (_listAddresses == null)
      return null;

    if (_listAddresses.isEmpty())
      return null;

    // Round robin: with three addresses, calls return entries 0, 1, 2, 0, ... The index wraps
    // after the last entry.
    InetAddress add = _listAddresses.get(_index++);
    if (_index >= _listAddresses.size())
      _index = 0;
    if (_debug_assign)
      Debug.log.out("NetworkAddressFactory.getNextAddress() - giving out address " + add);
    return add;
  }

  /**
   * Returns the default network interface.
   * @return the default network interface.
   */
  public static InetAddress getDefault()
  {
    return _addressLocal;
  }

  /**
   * The local host is resolved first, and a failure leaves getDefault returning null. Then the
   * configured list is loaded, and then the detected interfaces are written out.
   */
  static
  {
    try
    {
      _addressLocal = InetAddress.getLocalHost();
    }
    catch (Exception ex)
    {
      Debug.log.out("Exception when initializing NetworkAddressFactory.");
      Debug.log.out(ex.toString());
    }

    loadConfigurationFile();
    populateAvailableConfigurations();
  }

  /**
   * Reads the list of file entries
   * @throws IOException
   */
  public static List<InetAddress> readConfigFile(File source) throws IOException
  {
    LineNumberReader lnr = new LineNumberReader(new FileReader(source));
    String strLine;
    ArrayList<InetAddress> list = new ArrayList<InetAddress>();
    try
    {
    while ((strLine = lnr.readLine()) != null)
    {
      // Surrounding whitespace is ignored and blank lines are skipped.
      strLine = strLine.trim();
      if(strLine.length() == 0) continue;
      if (_debug_multipleip)
      {
        Debug.log.out("NetworkAddressFactory: Found " + strLine);
      }
      // Accepts a literal IP or a host name, and a name may need a DNS lookup. One unresolvable
      // line throws and aborts the whole read.
      InetAddress add = InetAddress.getByName(strLine);
      list.add(add);
    }
    }
    finally
    {
      lnr.close();
    }
    return list;
  }

  public static synchronized void externalInitialize()
  {
    // Restarts the rotation only. The address list is not reloaded.
    _index = 0;
  }

  /*
    Reloads the address list from the interface configuration file.
    The recommended case is that if there are modifications made to the NICs on the system
    that this be called.
  */
  public static synchronized void loadConfigurationFile()
  {
    // Cleared first so a missing file or a failed read leaves no addresses, not a stale list.
    _listAddresses = null;
    _index = 0;

    try
    {
      File f = INTERFACE_CONFIGURATION_FILE.getFile();
      if (f.exists())
      {
        _listAddresses = readConfigFile(f);
      }
    }
    catch (Exception ex)
    {
      Debug.log.out(ex.toString());
    }

    if (_debug_multipleip)
    {
      if (_listAddresses != null)
      {
        for (int i = 0; i < _listAddresses.size(); ++i)
        {
          Debug.log.out("Found IP Address: " + _listAddresses.get(i));
        }

        if (_listAddresses.isEmpty())
        {
          Debug.log.out("Found No Network Interfaces, using default.");
        }
      }
    }
  }

  public static List<InetAddress> getNetworkInterfaces()
  {
    ArrayList<InetAddress> list = new ArrayList<InetAddress>();

    try
    {
      for(Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
      {
        NetworkInterface ni = e.nextElement();

        for(Enumeration<InetAddress> f = ni.getInetAddresses(); f.hasMoreElements();)
        {
          InetAddress add = f.nextElement();
          // Loopback and link-local addresses are never returned.
          if(!add.isLoopbackAddress() && !add.isLinkLocalAddress())
          {
            list.add(add);
            if (_debug_multipleip)
            {
              Debug.log.out("NetworkAddressFactory.getNetworkInterfaces() - add: " + add);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Addresses gathered before the failure are still returned, so the list may be partial or
      // empty.
      Debug.log.out("NetworkAddressFactory: Unable to get network interfaces.");
    }

    return list;
  }

  /**
   * Sets the list of network interface addresses as found on the
   * system into the interface detection file.
   */
  private static void populateAvailableConfigurations()
  {
    try
    {
      // Populate the available interface detection file
      List<InetAddress> addresses = getNetworkInterfaces();
      List<String> ips = new ArrayList<String>(addresses.size());
      for (InetAddress addy : addresses) ips.add(addy.getHostAddress());
      addresses = null;
      // Overwrites the detection file with one textual host address per line.
      saveConfiguration(ips, INTERFACE_DETECTION_FILE.getFile());
    }
    catch (IOException e)
    {
      String message = TextFactory.getText("console.available_networks_failed_init");
      String detail = e.getLocalizedMessage();
      // The exception detail is appended only when there is one.
      if (detail != null) message = message + " " + detail; 
      Debug.log.out(message);
    }
  }

  /**
   * Reads entries from a file and returns a {@link TreeSet}.
   * @param f
   * @return
   * @throws IOException
   */
  public static Set<String> readConfiguration(File f) throws IOException
  {
    // The TreeSet sorts the lines and drops duplicates.
    return new TreeSet<String>(FileUtilities.readTextLines(f));
  }

  /**
   * Saves a list of elements to a file.
   * Provided elements object can be null.
   * @param elements
   * @throws IOException
   */
  public static void saveConfiguration(Collection<String> elements, File target) throws IOException
  {
    // Null deletes the file. An empty collection instead writes an empty file.
    if (elements == null)
    {
      target.delete();
      return;
    }

    // FileWriter truncates any existing content.
    BufferedWriter out = new BufferedWriter(new FileWriter(target));
    for(String s : elements)
    {
      out.write(s);
      out.newLine();
    }
    out.close();
  }

}
