package com.dalvinia.servers;

/**
 * Notified when server monitor configurations are added to or removed from the
 * {@link ServerMonitorConfigurationManager}, or change their state, such as being enabled.
 */
public interface ServerMonitorConfigurationListener
{
	void configurationAdded(ServerMonitorConfiguration config);

	void configurationRemoved(ServerMonitorConfiguration config);

	void configurationStateChanged(ServerMonitorConfiguration config);
}
