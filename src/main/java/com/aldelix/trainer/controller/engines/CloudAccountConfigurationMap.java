package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

import java.util.List;

/**
 * Convenience class that contains cloud account credentials for the user's configured cloud accounts.
 */
public class CloudAccountConfigurationMap {

    /**
     * Factory method for loading configured accounts from disk.
     * 
     * @return Valid, populated instance.
     */
    public static CloudAccountConfigurationMap loadConfiguredAccounts() {
        // The list read from disk is kept as is, so lookups follow the order returned by
        // listFiles(), which is not specified.
        return new CloudAccountConfigurationMap( CloudAccountConfiguration.readConfigurations());
    }
    
    /**
     * Convenience method for looking for cloud configuration based on datacenter.
     * 
     * @param cdc Datacenter that user wants to launch an engine (or contact a file server) in.
     * @return First available account configuration that grants access to the requested datacenter, or <code>null</code> if not available.
     */
    public CloudAccountConfiguration getFirstConfiguration( CloudDatacenter cdc) {
    	Debug.log.out( "CloudAccountConfigurationMap.getFirstConfiguration() called for datacenter: "+cdc);
    	for( CloudAccountConfiguration cac: _configurations) {
    		// Comparing from cdc means a null datacenter throws NullPointerException. An account
    		// whose datacenter is null simply does not match.
    		if( cdc.equals( cac.getDatacenter())) {
    			Debug.log.out( "CloudAccountConfigurationMap.getFirstConfiguration() found matching config: "+cac.getName()+" with account ID: "+cac.getAccountId());
    			// The first match in list order wins, and later accounts for the same datacenter
    			// are never returned.
    			return cac;
    		}
    	}
    	Debug.log.out( "CloudAccountConfigurationMap.getFirstConfiguration() no matching config found");
    	return null;
    }
    
    // ************************************  Internal data and methods  ***************************************
    
    private CloudAccountConfigurationMap( List<CloudAccountConfiguration> configs) {
        _configurations = configs;
    }
    
    /** Configured cloud accounts. */
    private final List<CloudAccountConfiguration> _configurations;

}
