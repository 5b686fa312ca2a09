package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only provider while a load test collects server metrics: its rows are the monitor
 * configurations the test is monitoring, with their live values.
 */
class LoadtestTableProvider extends LiveTableProvider
{
    /**
     * The configurations that have a host in the load test's active service.
     */
    public Object[] getElements()
    {
        List<ServerMonitorConfiguration> monitored = new ArrayList<ServerMonitorConfiguration>();
        for (ServerMonitorConfiguration config : _manager.getConfigurations())
        {
            if (lookupActivityId(config) >= 0)
                monitored.add(config);
        }
        return monitored.toArray();
    }

    /** Monitors can't be changed while the load test runs. */
    public boolean isModifiable()
    {
        return false;
    }
}
