/*
 * Composite metric set whose subsets are per-server definitions, kept in one mutable list.
 * getSubsets and getServerMetricDefinitions both return that same list, so a caller that changes
 * it changes this set. The counts and lookups scan the list.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.List;

public class AllServersMetricDefinition
	extends CompositeMetricSetDefinition
{
	public AllServersMetricDefinition(int set_id)
	{
		super(set_id);
	}
	
	@Override
	public List<? extends ServerMetricDefinition> getSubsets()
	{
		return _subsets;
	}
	
	public int getNumberServers()
	{
		return _subsets.size();
	}
	
	public int getNumberAdvancedServers()
	{
		int i = 0;
		// Counts only the servers whose monitor type reports that it requires a license.
		for (ServerMetricDefinition s : _subsets)
			if (s.serverMonitorType().requiresLicense())
				i++;
		
		return i;
	}
	
	public List<ServerMetricDefinition> getServerMetricDefinitions()
	{
		return _subsets;
	}
	
	public boolean isAnyServerMonitoredMetric(MetricDefinition metric_def)
	{
		boolean found = false;
		for (ServerMetricDefinition server : _subsets)
		{
			// Stops at the first server set that contains the metric, and an empty list gives
			// false.
			if (server.findDefinitionIndex(metric_def) >= 0)
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	protected ArrayList<ServerMetricDefinition> _subsets = new ArrayList<>();
	
	private static final long serialVersionUID = 1840008126644655692L;
}
