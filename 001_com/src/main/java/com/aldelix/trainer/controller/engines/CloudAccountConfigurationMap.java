/*
 * Wraps the list that readConfigurations loads from the storage folder and answers lookups by
 * datacenter.
 */
package com.aldelix.trainer.controller.engines;

import java.util.List;

/**
 * An immutable, query-based view of cloud account configurations.
 */
public class CloudAccountConfigurationMap
{
    public static CloudAccountConfigurationMap loadConfiguredAccounts()
    {
        return new CloudAccountConfigurationMap( CloudAccountConfiguration.readConfigurations() );
    }

    private final List<CloudAccountConfiguration> _configurations;
    
    private CloudAccountConfigurationMap(List<CloudAccountConfiguration> configs)
    {
        _configurations = configs;
    }

    /**
     * Scans in list order and returns the first match, or null when none match; cdc must not be
     * null, since equals is called on it.
     */
    public CloudAccountConfiguration getFirstConfiguration(final CloudDatacenter cdc)
    {
        for (CloudAccountConfiguration cac : _configurations)
        {
            if (cdc.equals( cac.getDatacenter() ))  return cac;
        }

        return null;
    }
}
