package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The one datacenter of the simulated cloud provider.
 */
enum MockCloudDatacenter implements CloudDatacenter
{
    CLOUD_9;

    @Override
    public String getCloudProvider()
    {
        return "Mock Cloud Provider";
    }

    @Override
    public String getRegionName()
    {
        return name();
    }
}
