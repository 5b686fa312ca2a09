package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;

import java.net.UnknownHostException;

/**
 * A server monitor to enable in the background, and who is told whether that worked.
 */
interface BackgroundMonitorEnableRequest
{
    /**
     * @return the configuration of the monitor to enable, built when the background work starts
     */
    public ServerMonitorConfiguration getConfiguration() throws UnknownHostException;

    public void monitorEnabled();

    public void monitorEnableFailed(String message, Exception x);
}
