/*
 * Resolves a counter path into one full path for each instance name given at construction, in that
 * order. A null array is refused up front, and an empty array yields an empty list. The path's
 * instance name is left set to the last instance.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class InstanceSubsetResolver
implements WindowsCounterPathResolver
{
    public InstanceSubsetResolver(String ... instances)
    {
        if (instances == null)
            throw new NullPointerException();
        _instances = instances;
    }
    
    public List<String> resolvePaths(WindowsCounterPath path)
    throws PerformanceMonitorException, IOException
    {
        List<String> paths = new ArrayList<String>(_instances.length);
        for (String instance : _instances)
        {
            path.setInstanceName(instance);
            paths.add(path.resolveCounterPath());
        }
        return paths;
    }
    
    private final String[] _instances;
}
