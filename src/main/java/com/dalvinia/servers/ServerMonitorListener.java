package com.dalvinia.servers;

/**
 * Notified of the events of the {@link ServerMonitorManager} and its server monitors.
 */
public interface ServerMonitorListener
{
	/** The service the manager's monitors report to has changed. */
	void activeServiceChanged(ServerMonitorManager manager);

	/** A monitor received a new sample definition from its server. */
	void sampleDefinitionChangeReceived(ServerMonitor monitor);
}
