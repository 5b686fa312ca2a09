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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class provides a mechanism for specifying a set of
 * IP addresses that may be used to distribute the client
 * requests across.
 *
 */
public class NetworkAddressFactory
{
    
    
    /**
     * Null when no configuration file was read. getNextAddress then returns null.
     */
    private static List<InetAddress> _listAddresses = null;
    private static InetAddress _addressLocal = null;
    /**
     * Position of the next address to hand out. getNextAddress always keeps it below the list
     * size.
     */
    private static int _index;
    private static String NETWORK_FILENAME = "networks.txt";
    public static boolean _debug_assign =
        DebugProperties.getDebugState("NetworkAddressFactory.assign");
    public static boolean _debug_multipleip =
        DebugProperties.getDebugState("NetworkAddressFactory.dump_addresses");
    
    // path implementations to the interface config and detection files
    public static final SimpleFilePath INTERFACE_CONFIGURATION_FILE =
        new FilePath(SystemFileBase.PREFERENCES, NETWORK_FILENAME);
    public static final SimpleFilePath INTERFACE_DETECTION_FILE =
        new FilePath(SystemFileBase.PREFERENCES, "available_networks.txt");
    
    private NetworkAddressFactory()
    {
    }
    
    
    /**
     * Hands out the configured addresses round-robin: with three addresses, calls return the
     * first, second and third, then the first again. Returns null when no list was loaded or the
     * list is empty.
     */
    public static synchronized InetAddress getNextAddress()
    {
        if (_listAddresses == null)
            return null;
        
        if (_listAddresses.isEmpty())
            return null;
        
        InetAddress address = _listAddresses.get(_index);
        _index++;
        if (_index >= _listAddresses.size())
            _index = 0;
        
        if (_debug_assign)
            Debug.log.out("NetworkAddressFactory.getNextAddress() - giving out address " + address);
        
        return address;
    }
    
    public static InetAddress getDefault()
    {
        return _addressLocal;
    }
    
    
    /**
     * Runs once when the class loads. A failed local-host lookup is only logged, and getDefault()
     * then returns null. The configured list is loaded before the detected interfaces are written
     * out.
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


        //before searching the network interfaces, check to see if a file is specified!
        loadConfigurationFile();
        populateAvailableConfigurations();
    }
    
    /**
     * This method attempts to read the specified configuration
     * file and loads in the addresses listed within.
     */

    @SuppressWarnings("unchecked")
    public static List<InetAddress> readConfigFile(File theFile) throws IOException
    {
        // Each non-blank line is trimmed and resolved with InetAddress.getByName, so a host name
        // may cause a name lookup. One line that cannot be resolved throws, and then no list is
        // returned.
        LineNumberReader reader = new LineNumberReader(new FileReader(theFile));
        
        ArrayList<InetAddress> listAddresses = new ArrayList<InetAddress>();
        try
        {
        
        String strText;
        while ((strText = reader.readLine()) != null)
        {
            strText = strText.trim();
            if (strText.length() == 0)
                continue;
            
            if (_debug_multipleip)
                Debug.log.out("NetworkAddressFactory: Found " + strText);
            
            // Duplicate lines are kept, so an address listed twice is handed out twice in each
            // rotation.
            listAddresses.add(InetAddress.getByName(strText));
        }
        
        }
        finally
        {
            reader.close();
        }
        return listAddresses;
    }

    /**
     * Restarts the address rotation at the first address.
     */

    public static synchronized void externalInitialize()
    {
        _index = 0;
    }



    public static synchronized void loadConfigurationFile()
    {
        // Cleared first so that a missing or unreadable file leaves no rotation, rather than the
        // previous list.
        _listAddresses = null;
        _index = 0;
        
        try
        {
            File files = INTERFACE_CONFIGURATION_FILE.getFile();
            // if we have a file, read it!
            if (files.exists())
                _listAddresses = readConfigFile(files);
            
            
        }
        
        catch (Exception ex)
        {
            Debug.log.out(ex.toString());
        }
        
        
        if (_debug_multipleip && _listAddresses != null)
        {
            for(int i = 0; i < _listAddresses.size(); i++)
                Debug.log.out("Found IP Address: " + _listAddresses.get(i));
            
            if (_listAddresses == null || _listAddresses.isEmpty())
                Debug.log.out("Found No Network Interfaces, using default.");
        }
    }
    
    /**
     * Returns every address on all interfaces except loopback and link-local ones, both IPv4 and
     * IPv6. If enumeration fails partway, the addresses gathered so far are returned.
     */
    public static List<InetAddress> getNetworkInterfaces()
    {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try
        {
            final Enumeration<NetworkInterface> intfEnum =
                NetworkInterface.getNetworkInterfaces();
            while (intfEnum.hasMoreElements())
            {
                final Enumeration<InetAddress> addrEnum =
                    intfEnum.nextElement().getInetAddresses();
                while (addrEnum.hasMoreElements())
                {
                    final InetAddress addr = addrEnum.nextElement();
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress())
                    {
                        // skip loopback and link-local addresses
                        list.add(addr);
                        if (_debug_multipleip)
                        {
                            Debug.log.out("NetworkAddressFactory" +
                                ".getNetworkInterfaces() - add: " + addr);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Debug.log.out("NetworkAddressFactory: " +
                "Unable to get network interfaces.");
        }
        return list;
    }
    
    /**
     * This method searches for all network interfaces available to this machine
     * and stores them in a file as a list of ip numbers.
     */
    private static void populateAvailableConfigurations()
    {
        try
        {
            // Overwrites the detection file on every class load with the current addresses in text
            // form, one per line. An empty list writes an empty file.
            final List<InetAddress> list = getNetworkInterfaces();
            
            final List<String> listNica = new ArrayList<String>(list.size());
            for (InetAddress addr : list)
            {
                listNica.add(addr.getHostAddress());
            }
            
            Collection<String> toSaver = null;
            
            //just save in any case
            NetworkAddressFactory.saveConfiguration(listNica,
                INTERFACE_DETECTION_FILE.getFile());
        }
        catch (final IOException e)
        {
            String message = TextFactory.getText(
                "console.available_networks_failed_init");
            String exMessage = e.getLocalizedMessage();
            if (exMessage != null)
                message += " " + exMessage;
            Debug.log.out(message);
        }
    }
    

    
    
    /**
     * Reads the lines of the given file as a sorted set of strings.
     */
    public static Set<String> readConfiguration(final File inFile)
        throws IOException
    {
        return new TreeSet<String>(FileUtilities.readTextLines(inFile));
    }
    
    
    
    
    /**
     * This method saves the given strings to a file, one per line.
     * A null collection deletes the file.
     */
    public static void saveConfiguration(final Collection<String> inList,
        final File inFile) throws IOException
    {
        // if we're suppose to delete it
        if (inList == null)
        {
            // A null list deletes the file. The result of delete is not checked, so an already
            // missing file raises no error.
            inFile.delete();
            return;
        }
        
        // FileWriter truncates any existing file and writes in the platform default encoding.
        BufferedWriter writer = new BufferedWriter(new FileWriter(inFile));
        final Iterator<String> iter = inList.iterator();
        while (iter.hasNext())
        {
            // write out the IP in string form
            writer.write(iter.next());
            writer.newLine();
        }
        writer.close();
    }
}
