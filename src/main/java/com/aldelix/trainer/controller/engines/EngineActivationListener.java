/*
 * Callbacks for engine configuration events: added, removed, activation changed, auto-activation
 * failed, and forced disable with the definitions then active and its cause.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

public interface EngineActivationListener extends CloudEngineStateChangeListener
{
    void engineConfigurationAdded(EngineConfiguration config);

    void engineActivationStateChanged(EngineConfiguration config);

    void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition active_definitions, Exception ex);

    void engineConfigurationRemoved(EngineConfiguration config);

    void engineAutoActivationFailed(EngineConfiguration config, Exception ex);
}
