package com.dalvinia.monitoring.windows;

import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.List;

/**
 * Turns a counter path whose object and counter are set into the full PDH paths of the
 * instances to measure.
 */
public interface WindowsCounterPathResolver
{
    /**
     * @param path the path to resolve; resolvers may change its instance name
     * @return the full counter paths to measure
     */
    List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException;

    boolean DEBUG_RESOLVE = DebugProperties.getDebugState("WindowsCounterPathResolver.resolve");
}
