package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

/**
 * Omits a selected entry by index or instance name and returns the remaining valid instances.
 * <p/>
 * Converts a Windows counter path to its literal paths omiting a single instance name. This resolver permits the
 * specification of a literal instance name and a literal instance number to facilitate identification of the
 * instance.
 */
class OmitInstanceResolver implements WindowsCounterPathResolver {

    public OmitInstanceResolver(SelectInstanceResolver resolver) {
        _omission = resolver;
    }

    public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException {

        // Setting the instance to the wildcard before expanding gives one path per instance. Any
        // later name hint lookup works from this list.
        path.setInstanceName("*");
        List<String> instances =  path.expandWildCardPath(1);

        if(!instances.isEmpty())
        {
            // Locate which instance we will be ommitting
            int removed = _omission.locateInstance(path, instances);
            // Only an index inside 0..size-1 is removed. A name that is not found under
            // BY_NAME_ONLY yields Integer.MAX_VALUE, so nothing is dropped and every instance is
            // returned.
            if(Utils.checkBoundries(SelectInstanceResolver.FIRST_INSTANCE_INDEX, removed, instances.size()-1))
            {
                // Drop the instance we don't want, the rest are returned
                instances.remove(removed);
            }
        }

        return instances;
    }


    /**
     * Returns a resolver that omits the loopback interface if it can be located. If the loopback interface can not
     * be located all instances are returned.
     */
    public static WindowsCounterPathResolver getNetworkInterfaceResolver()
    {
        WindowsCounterPathResolver resolver = null;
        try {
            // getByName returns null when no interface has this name, which is handled below.
            NetworkInterface ni = NetworkInterface.getByName("lo");
            if(ni != null)
            {
                String loopback = ni.getDisplayName();
                if(loopback != null)
                {
                    resolver = new OmitInstanceResolver(new SelectInstanceResolver(loopback, SelectInstanceResolver.BY_NAME_ONLY));
                }
                else
                {
                    Debug.log.out("OmitInstanceResolver: unable to determine name of loopback interface "+ni);
                }

            }
            else
            {
                Debug.log.out("OmitInstanceResolver: unable to locate loopback interface");
            }
        } catch (SocketException e) {
            Debug.log.out("WindowsOmitInstanceResolver: unable to determine name of local loopback interface", e);
        }

        // Falls back to returning all instances whenever the loopback interface or its display
        // name could not be found.
        return (resolver != null) ? resolver : AllInstancesResolver.INSTANCE;
    }

    private final SelectInstanceResolver _omission;

}
