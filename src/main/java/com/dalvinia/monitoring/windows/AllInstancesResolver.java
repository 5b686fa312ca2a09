/*
 * Resolves a counter path by setting its instance name to the wildcard, then expanding it with the
 * PDH_NOEXPANDCOUNTERS flag.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.List;

/**
 * Does not resolve the instance name.
 */
public class AllInstancesResolver implements WindowsCounterPathResolver {
	public static final AllInstancesResolver INSTANCE = new AllInstancesResolver();

	@Override
	public List<String> resolvePaths(WindowsCounterPath path)
			throws PerformanceMonitorException, IOException {
		// Overwrites any instance name already on the caller's path object, which stays changed
		// after the call.
		path.setInstanceName(WindowsCounterPath.WILDCARD_INSTANCE_NAME);
		return path.expandWildCardPath(WindowsCounterPath.PDH_NOEXPANDCOUNTERS);
	}
}
