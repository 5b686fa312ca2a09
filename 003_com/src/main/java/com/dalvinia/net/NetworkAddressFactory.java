package com.dalvinia.net;

import com.aldelix.io.FileUtilities;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.SystemFileBase;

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
 * This is a factory for dispensing network addresses based on configuration file entries.
 * On initialization of this class the configuration file networks.txt in the preferences folder is read
 * and the addresses available on this host are written to available_networks.txt.
 * A call to loadConfigurationFile() will attempt to parse the contents of this config file.
 * If there exists no config file, there are no addresses found, or the config file is empty,
 * null is returned on all calls so that the default network address is used.
 */

public class NetworkAddressFactory {
    
    private NetworkAddressFactory() {}

    /**
     * Hands out the configured addresses in file order, round-robin. Three addresses give A, B, C,
     * A. Null means no usable configuration, so the default address applies.
     */
    public static synchronized InetAddress getNextAddress()
    {
        if(_listAddresses == null)
        {   //Default address
            return null;
        }
        
        if(_listAddresses.isEmpty())
        {   //Default address
            return null;
        }

        InetAddress address = _listAddresses.get(_index++);

        // Wraps before the next call so that _index always stays within the list.
        if( _index >= _listAddresses.size() )
        {
            _index = 0;
        }

        if(_debug_assign)
        {
            Debug.log.out("NetworkAddressFactory.getNextAddress() - giving out address " + address);
        }

        return address;
    }
    
    public static InetAddress getDefault()
    {
        return _addressLocal;
    }
    
    /**
     * Stays null when there is no config file or the file could not be read.
     */
    private static List<InetAddress> _listAddresses = null;
    private static int _index;
    private static InetAddress _addressLocal = null;
    private static String NETWORK_FILENAME = "networks.txt";
    public static boolean _debug_assign =
        DebugProperties.getDebugState("NetworkAddressFactory.assign");

    public static boolean _debug_multipleip =
        DebugProperties.getDebugState("NetworkAddressFactory.dump_addresses");

    /**
     * The file that contains the permitted set of network interfaces.
     */
    public static final SimpleFilePath INTERFACE_CONFIGURATION_FILE =
        new FilePath(SystemFileBase.PREFERENCES, NETWORK_FILENAME);

    /**
     * A cache file of available network interfaces on this host.
     */
    public static final SimpleFilePath INTERFACE_DETECTION_FILE =
        new FilePath(SystemFileBase.PREFERENCES, "available_networks.txt");

/**
 * static initializer - Try to find the default address, read the config file
 * and store the available interfaces.
 */
    static
    {

        // Runs once at class load. The local host is resolved, then networks.txt is read, then the
        // detected addresses are written out. Each failure is only logged.
        try
        {
            _addressLocal = InetAddress.getLocalHost();
        }
        catch(Exception e)
        {
            Debug.log.out("Exception when initializing NetworkAddressFactory.");
            Debug.log.out(e.toString());
        };

        //Read in the config file
        loadConfigurationFile();

        // Get all available interfaces and store them to disk for easy intervention
        populateAvailableConfigurations();
    }

    /**
     * Every trimmed, non-blank line is passed to InetAddress.getByName, which may perform a DNS
     * lookup. A single unresolvable line throws, so the whole file is rejected.
     */
    public static List<InetAddress> readConfigFile(File infile) throws IOException
    {
        LineNumberReader reader = new LineNumberReader(new FileReader(infile));
        String line;
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        
        try {
        while ( (line = reader.readLine()) != null)
        {
            line = line.trim();
            if(line.length() == 0)
            {   //skip blank lines
                continue;
            }

            if(_debug_multipleip)
            {
                Debug.log.out("NetworkAddressFactory: Found " + line);
            }
            InetAddress address = InetAddress.getByName(line);
            addresses.add(address);
        }
        } finally {
            reader.close();
        }
        
        return addresses;
    }
    
    /**
     * Restarts the rotation at the first address without rereading the file.
     */
    public static synchronized void externalInitialize()
    {
        _index = 0;
    }
    
    public static synchronized void loadConfigurationFile()
    {
        // Clearing the list first means a missing or unreadable file leaves the default address in
        // use.
        _listAddresses = null;
        _index = 0;
        
        
        try
        {
            File configfile = INTERFACE_CONFIGURATION_FILE.getFile();

            if(configfile.exists())
            {   //read in contents of file
                _listAddresses = readConfigFile(configfile);
            }
        }
        catch(Exception e)
        {
            Debug.log.out(e.toString());
        }

        if(_debug_multipleip)
        {
            if(_listAddresses != null)
            {
                for(int i = 0; i < _listAddresses.size(); i++)
                {
                    Debug.log.out("Found IP Address: " + _listAddresses.get(i));
                }

                if((_listAddresses == null) || (_listAddresses.isEmpty()) )
                {
                    Debug.log.out("Found No Network Interfaces, using default.");
                }
            }
        }
    }

    /**
     * Returns a list of InetAddresss for all the local network interfaces.
     * 
     * Filters addresses that are for the loop back interface or are link local.
     * 
     * @return A list of the local addresses
     */
    public static List<InetAddress> getNetworkInterfaces() {
        // If enumeration fails partway, the addresses collected so far are returned.
        List<InetAddress> interfaces = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements())
            {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                // Permit only addresses that are not the loopback interface
                while(addrs.hasMoreElements())
                {
                    InetAddress ingress = addrs.nextElement();
                    // Do not permit loopback or link local addresses.
                    if(!ingress.isLoopbackAddress() && !ingress.isLinkLocalAddress())
                    {
                        interfaces.add(ingress);
                        if(_debug_multipleip)
                        {
                            Debug.log.out("NetworkAddressFactory.getNetworkInterfaces() - add: "+ingress);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Debug.log.out("NetworkAddressFactory: Unable to get network interfaces.");
        }

        return interfaces;
    }

    /**
     * Rewrites available_networks.txt on each class load with the current addresses as host
     * address strings.
     */
    private static void populateAvailableConfigurations()
    {
        try {
            List<InetAddress> interfaces = getNetworkInterfaces();
            List<String> addresses = new ArrayList<String>(interfaces.size());
            for(InetAddress iface : interfaces)
            {
                addresses.add(iface.getHostAddress());
            }

            Set<String> stored_configuration = null;

            // The file that caches the addresses detected on this host
            File config_file = INTERFACE_DETECTION_FILE.getFile();

            saveConfiguration(addresses, config_file);
        } catch (IOException ex) {
            Debug.log.out("NetworkAddressFactory.populateAvailableConfigurations()", ex);
        }
    }

    /**
     * Read the configuration of network interfaces found in the provided file.
     *
     * @throws java.io.IOException
     */
    public static Set<String> readConfiguration(File config_file) throws IOException {
        ArrayList<String> resolved_addresses = FileUtilities.readTextLines(config_file);                

        // Remove any duplicates and sort the set of addresses
        return new TreeSet<String>(resolved_addresses);
    }

    public static void saveConfiguration(Collection<String> distinct_addresses, File config_file) throws IOException {
        // A null collection deletes the file instead of writing an empty one.
        if(distinct_addresses == null)
        {
            config_file.delete();
            return;
        }

        // Write the addresses out one per line
        BufferedWriter writer = new BufferedWriter(new FileWriter(config_file));
        for(String address : distinct_addresses)
        {
            writer.write(address);
            writer.newLine();
        }
        writer.close();
    }


}
