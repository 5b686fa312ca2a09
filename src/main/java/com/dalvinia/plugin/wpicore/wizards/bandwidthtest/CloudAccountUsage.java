/*
 * Holds per-account choices, an enabled flag and an engine count, alongside live queries for
 * engine configurations already registered for that account.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

class CloudAccountUsage {

    CloudAccountUsage(CloudAccountConfiguration account) {
        _account = account;
    }

    /**
     * @return the engine configurations registered for this cloud account.
     */
    public CloudEngineConfiguration[] getExistingEngineConfigurations() {
        // Asked of the engine configuration manager on each call; nothing is cached here.
        return EngineConfigurationManager.INSTANCE.getCloudEngineManager().getRegisteredConfigurations(_account);
    }

    /**
     * @return <code>true</code> if engine specifications for this cloud account
     *         exist; <code>false</code> otherwise.
     */
    public boolean hasExistingEngineConfigurations() {
        return EngineConfigurationManager.INSTANCE.getCloudEngineManager().hasRegisteredConfigurations(_account);
    }

    public String getName() {
        return _account.getDisplayName();
    }

    public int getEngineCount() {
        // A disabled account reports zero engines while keeping its stored count, so re-enabling
        // brings the earlier value back.
        if (!_enabled)
            return 0;
        return _engines;
    }

    final CloudAccountConfiguration _account;
    boolean _enabled = true;
    /**
     * Starts at 0 and is set directly by code in this package.
     */
    int _engines;
}
