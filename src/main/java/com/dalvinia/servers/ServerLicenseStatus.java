/*
 * Classifies a server's counters as BASIC when every counter is license-independent and as
 * ADVANCED otherwise, and shows each value through localized text keyed by its name. Neither
 * analyzer returns NONE or DEMO.
 */
package com.dalvinia.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class to determine status of "basic" mode servers
 * 
 */
public enum ServerLicenseStatus
{
	/**
	 * No license statement yet.
	 */
	NONE,
	/**
	 * The basic version, which only monitors the license-independent counters.
	 */
	BASIC,
	/**
	 * Demo mode.
	 */
	DEMO,
	/**
	 * The advanced version, which monitors anything you'd like.
	 */
	ADVANCED;
	
    public String toString()
    {
    	return TextFactory.getText("ServerLicenseStatus."+name());
    }
    
    public static ServerLicenseStatus analyzeLicense(ServerMetricDefinition def)
    {
    	ServerLicenseStatus status = BASIC;
    	// Having more definitions than there are license-independent counters is enough to return
    	// ADVANCED without matching. Otherwise each definition must equal some predefined
    	// counter's definition, and an empty list stays BASIC.
    	if (def.getNumberDefinitions() > PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.size())
    		status = ADVANCED;
    	else
    		for (MetricDefinition md: def.getDefinitionList())
    		{
    			boolean found = false;
    			for (PredefinedCounterDescriptor pcd : PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS)
    				if (pcd.getMetricDefinition().equals(md))
    					{ found = true; break; }
    			if (!found)
    				{ status = ADVANCED; break; }
    		}
    	return status;
    }
    
    public static ServerLicenseStatus analyzeLicense(Collection<CounterDescriptor> counters)
    {
    	// An empty collection satisfies containsAll and so yields BASIC.
    	if (PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.containsAll(counters))
    		return BASIC;
    	else
    		return ADVANCED;
    }
}
