/*
 * Proxy that actually carries out assignments. Enabling goes through this object's
 * EngineConnectionPool as a scheduled connection task. A cloud engine still waiting for an
 * automatic connection is instead registered with the pool's cloud monitor. Disabling calls
 * disable directly. Cloud launches build a launcher from the account using the pool's cloud
 * monitor. setRemainingEngines does nothing, so configurations that no rule touched keep their
 * current state.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.Collection;
import java.util.List;

public class EngineConfigurationApplicator extends CloudConnectedEngineConfigurationProxy {

    public EngineConfigurationApplicator(LoadProfile profile) {

        super(profile);
    }

    @Override
    public void enableNewConfiguration(EngineConfiguration config) {
        // New configurations pass add_to_manager as true. Existing ones in setConfigurationState
        // pass false.
        _engine_connection_pool.scheduleManualEngineConnection(config, true);
    }

    @Override
    public void setConfigurationState(EngineConfiguration config, boolean enabled) {

        if (enabled) {
            if (config instanceof CloudEngineConfiguration) {
                CloudEngineConfiguration cec = (CloudEngineConfiguration) config;
                // A cloud engine still waiting for its automatic connection goes to the monitor,
                // and the return skips manual scheduling.
                if (cec.isAutomaticConnectionPending()) {
                    _engine_connection_pool.getCloudConnectionMonitor().registerPendingCloudEngineConnection(cec);
                    return;
                }
            }

            _engine_connection_pool.scheduleManualEngineConnection(config, false);

        } else {
            // Disabling happens at once on the calling thread, while enabling is only queued.
            config.disable();
        }
    }

    @Override
    protected List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account, ICloudMachineLaunchRecipeProvider provider, int engines) throws Exception {

        // A new launcher is created for each call, with the requested engine count and the pool's
        // cloud monitor.
        CloudEngineLauncher launcher = account.createCloudEngineLauncher(provider, engines, getConnectionPool().getCloudConnectionMonitor());

        return EngineConfigurationResult.fromEngineConfigurations(launcher.launchEngines(false));
    }

    @Override
    public void setRemainingEngines(Collection<EngineConfiguration> remaining) {

    }

    /**
     * Package-visible, so other classes in this package can reach the same pool and its cloud
     * monitor.
     */
    EngineConnectionPool getConnectionPool() {

        return _engine_connection_pool;
    }

    private final EngineConnectionPool _engine_connection_pool = new EngineConnectionPool();
}
