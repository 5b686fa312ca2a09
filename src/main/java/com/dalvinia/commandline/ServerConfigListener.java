/*
 * Prints server monitor configuration events to standard error, one line per event naming the
 * monitor's host; state changes also say whether the monitor is now enabled or disabled.
 */
package com.dalvinia.commandline;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;

class ServerConfigListener implements ServerMonitorConfigurationListener
{
	public void configurationAdded(ServerMonitorConfiguration config) 
	{
		System.err.println("Server monitor " + config.getHost() + " added.");
	}

	public void configurationStateChanged(ServerMonitorConfiguration config) 
	{
		System.err.println("Server monitor " + config.getHost() + " is now " + (config.isEnabled()?"enabled":"disabled") + ".");
	}

	public void configurationRemoved(ServerMonitorConfiguration config) 
	{
		System.err.println("Server monitor " + config.getHost() + " removed.");
	}
}
