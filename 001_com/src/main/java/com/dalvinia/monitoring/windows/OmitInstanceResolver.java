/*
 * Resolves a Windows counter path to every matching instance except one picked by a
 * SelectInstanceResolver. resolvePaths sets the instance to a wildcard and expands it. It then
 * asks the selector for the index of the instance to drop and removes that entry. The static
 * factory builds such a resolver to leave out the loopback network interface, or returns a shared
 * resolver if the loopback name cannot be found.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

class OmitInstanceResolver implements WindowsCounterPathResolver
{
    public OmitInstanceResolver(SelectInstanceResolver omission)
    {
        _omission = omission;
    }
    
    public List<String> resolvePaths(WindowsCounterPath path)
    throws PerformanceMonitorException, IOException
    {
        // The wildcard replaces whatever instance the caller set, so the caller's path object is
        // changed as a side effect.
        path.setInstanceName("*"); // strip any existing name
        final List<String> paths = path.expandWildCardPath(1);
        if (!paths.isEmpty())
        {
            final int omit_index = _omission.locateInstance(path, paths);
            // Only an index from 0 to size-1 removes an entry; with three paths only 0, 1 or 2
            // drops one, and any other result returns the list unchanged.
            if (Utils.checkBoundries(0, omit_index, paths.size()-1))
            {
                if (DEBUG_RESOLVE)
                    Debug.log.out("OmitInstanceResolver - ignoring counter: " + paths.get(omit_index));
                paths.remove(omit_index);
            }
        }
        return paths;
    }
    
    public static WindowsCounterPathResolver getNetworkInterfaceResolver()
    {
        try {
            // The display name of the interface called "lo" becomes the instance name that the
            // selector looks for.
            NetworkInterface ni = NetworkInterface.getByName("lo");
            if (ni != null)
            {
                final String lo_name = ni.getDisplayName();
                if (lo_name != null)
                {
                    return new OmitInstanceResolver(new SelectInstanceResolver(lo_name, Integer.MAX_VALUE));
                }
                Debug.log.out("OmitInstanceResolver: unable to determine name of loopback interface " + ni);
            }
            else
            {
                Debug.log.out("OmitInstanceResolver: unable to locate loopback interface");
            }
        } catch (SocketException se) {
            Debug.log.out("WindowsOmitInstanceResolver: unable to determine name of local loopback interface", se);
        }
        // Reached on a missing interface, a missing display name or a SocketException, so callers
        // always get a resolver and never an exception.
        return AllInstancesResolver.INSTANCE;
    }
    
    private final SelectInstanceResolver _omission;
}
