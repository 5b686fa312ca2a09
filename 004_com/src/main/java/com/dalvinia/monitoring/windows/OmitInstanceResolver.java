/*
 * Expands a counter path's instance wildcard into every instance path, then removes the single
 * instance that the wrapped SelectInstanceResolver locates. All other instances are kept.
 * getNetworkInterfaceResolver builds one that drops the loopback interface by its display name.
 * When that name cannot be found, it falls back to AllInstancesResolver.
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

  @Override
  public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException
  {
    path.setInstanceName("*");
    List<String> paths = path.expandWildCardPath(1);
    if (!paths.isEmpty())
    {
      int omit_index = _omission.locateInstance(path, paths);
      // Removal happens only when the located index lies within 0..size-1. An index outside it,
      // such as Integer.MAX_VALUE from BY_NAME_ONLY with no name match, leaves every path in
      // place.
      if (Utils.checkBoundries(0, omit_index, paths.size() - 1))
      {
        if (DEBUG_RESOLVE)
        {
          Debug.log.out("OmitInstanceResolver - ignoring counter: " + paths.get(omit_index));
        }
        paths.remove(omit_index);
      }
    }
    return paths;
  }
  
  /**
   * Construct OmitInstanceResolver that will omit the loopback instance of
   * the network interface object on windows.
   * Loopback network interface name from java.net.NetworkInterface is determined
   * and matched by name only; if it cannot be determined, all instances are resolved.
   */
  public static WindowsCounterPathResolver getNetworkInterfaceResolver()
  {
    try
    {
      // Looks up the interface named "lo" and uses its display name as the instance name to omit.
      NetworkInterface ni = NetworkInterface.getByName("lo");
      if (ni != null)
      {
        String lo_name = ni.getDisplayName();
        if (lo_name != null)
          return new OmitInstanceResolver(new SelectInstanceResolver(lo_name, SelectInstanceResolver.BY_NAME_ONLY));
        else
          Debug.log.out("OmitInstanceResolver: unable to determine name of loopback interface " + ni);
      }
      else
        Debug.log.out("OmitInstanceResolver: unable to locate loopback interface");
    } catch (SocketException se)
    {
      Debug.log.out("WindowsOmitInstanceResolver: unable to determine name of local loopback interface", se);
    }
    // Reached whenever the loopback name could not be obtained, so no instance is omitted.
    return AllInstancesResolver.INSTANCE;
  }
  
  private final SelectInstanceResolver _omission;
}
