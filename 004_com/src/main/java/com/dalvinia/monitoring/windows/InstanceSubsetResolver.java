/*
 * Resolves a counter path into one concrete path per configured instance name, in constructor
 * order, by setting each name on the given path and resolving it. An empty name array gives an
 * empty list.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class InstanceSubsetResolver implements WindowsCounterPathResolver
{
  public InstanceSubsetResolver(String... instances)
  {
    if (instances == null)
      throw new NullPointerException();
    _instances = instances;
  }

  @Override
  public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException
  {
    List<String> paths = new ArrayList<String>(_instances.length);
    for(String instance : _instances)
    {
      // Mutates the caller's path, which keeps the last instance name after the call.
      path.setInstanceName(instance);
      paths.add(path.resolveCounterPath());
    }
    return paths;
  }
  
  private final String[] _instances;
  
}
