/*
 * Groups per-server metric definitions under one composite set and answers questions about them:
 * how many servers there are, how many need a license, and whether any server defines a given
 * metric. getSubsets and getServerMetricDefinitions both return the same list held in _subsets.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.List;

public class AllServersMetricDefinition extends CompositeMetricSetDefinition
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
		int answer = 0;
		for (ServerMetricDefinition def : _subsets)
		{
			// Counts only servers whose monitor type requires a license, e.g. three servers with
			// one licensed type gives 1.
			if (def.serverMonitorType().requiresLicense())
				++answer;
		}
		return answer;
	}
	
	public List<ServerMetricDefinition> getServerMetricDefinitions()
	{
		return _subsets;
	}
	
	/**
	 * Returns true if any server entry contains the specified metric definition.
	 */
	public boolean isAnyServerMonitoredMetric(MetricDefinition metric_def)
	{
		for (ServerMetricDefinition def : _subsets)
		{
			if (def.findDefinitionIndex(metric_def) >= 0)
				return true;
		}
		return false;
	}
	
	protected ArrayList<ServerMetricDefinition> _subsets = new ArrayList<ServerMetricDefinition>();
	
	private static final long serialVersionUID = 1840008126644655692L;
}
