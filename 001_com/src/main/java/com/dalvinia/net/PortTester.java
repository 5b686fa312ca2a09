package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.ServerSocket;

/**
 * This class is used to help with generating a variety
 * of server ports or just one when needed.
 *
 */
public class PortTester
{
    public static boolean _debug_results =
        DebugProperties.getDebugState("PortTester.results");
    /**
     * Starting point for searches given no explicit start. It is updated after every search.
     */
    public static int NEXT_PORT = 2525;
    
    /******************************************************/
    /******************************************************/
    /**
     * This method returns a single port that
     * should be available for use. The port is not
     * guaranteed to remain open.
     */
    public static int findAvailableServerPort()
    {
        return findAvailableServerPorts(-1, 1);
    }
    
    /******************************************************/
    /******************************************************/
    /**
     * This method is used to locate
     * a range of ports that are available and not
     * bound. The ports are not guaranteed to remain open.
     */
    public static int findAvailableServerPorts(final int inNumberPorts)
    {
        return findAvailableServerPorts(-1, inNumberPorts);
    }
    
    
    /**
     * Returns the first port of a run of inNumberPorts consecutive ports that could each be bound,
     * or 0 if no such run starts below 32767. With inNumberPorts of 0 or less, the start port is
     * returned untested.
     */
    public static int findAvailableServerPorts(
        final int inStartingPort, final int inNumberPorts)
    {
        int startingPort = NEXT_PORT;
        if (inStartingPort > 0)
            startingPort = inStartingPort;
        
        int result = 0;
        boolean found = false;
        while (!found && (startingPort < 32767))
        {
            boolean ok = true;
            for (int i = 0; i < inNumberPorts; i++)
            {
                try
                {
                    // Each port is bound and released at once, so another process may take it
                    // before the caller binds it.
                    final ServerSocket s =
                        new ServerSocket(startingPort + i);
                    if (!s.isBound())
                    {
                        ok = false;
                        if (_debug_results)
                            Debug.log.out("PortTester.findAvailableServerPorts() - unable to bind port " +
                                (startingPort + i));
                        break;
                    }
                    
                    // bound OK and it's availble - so release it
                    s.close();
                }
                catch (final Exception e)
                {
                    ok = false;
                    if (_debug_results)
                        Debug.log.out("PortTester.findAvailableServerPorts() - unable to create socket on port " +
                            (startingPort + i));
                    break;
                }
            }
            
            // On any failure the whole run is skipped and the next try starts right after it. For
            // example, starting at 2525 with 3 ports tries 2525, then 2528, then 2531.
            if (ok)
                found = true;
            else
                startingPort += inNumberPorts;
        }
        
        
        
        if (found)
        {
            result = startingPort;
            if (_debug_results)
                Debug.log.out("PortTester.findAvailableServerPorts() - ok to bind " +
                    inNumberPorts + " ports starting at " + result);
        }
        
        // The next default search starts after the returned run. After a failed search, this sets
        // NEXT_PORT to 1.
        NEXT_PORT = found ? result + inNumberPorts : 1;
        return result;
    }
    
}
