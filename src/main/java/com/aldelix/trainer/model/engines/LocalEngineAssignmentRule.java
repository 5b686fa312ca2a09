/*
 * Rule for the single local engine. If the shared collection holds it, the rule removes it and
 * sets its state through the proxy; otherwise it asks the proxy to enable it only when enabling.
 * The result lists the local engine whenever the rule enables it.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;

import java.util.Collection;

public class LocalEngineAssignmentRule implements EngineAssignmentRule {

    /**
     * "True" indicates that the engine should be enabled, "false" disabled.
     */
    public LocalEngineAssignmentRule(boolean enabled) {

        _enabled = enabled;
    }

    public boolean getEnabled() {

        return _enabled;
    }

    @Override
    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy) {

        // remove returns true only if the collection held the local engine. Removing it also
        // claims it, so later rules never see it.
        boolean configured = existing_configurations.remove(LocalEngineConfiguration.INSTANCE);
        if (configured) {
            // An existing local engine is set either way, so a false rule actively disables it.
            proxy.setConfigurationState(LocalEngineConfiguration.INSTANCE, _enabled);

        } else if (_enabled) {
            // When it is absent and the rule disables, nothing is requested.
            proxy.enableNewConfiguration(LocalEngineConfiguration.INSTANCE);
        }

        // The returned result depends only on the rule's flag, not on which branch ran.
        if (_enabled) {
            return new EngineAssignmentRuleResult().add(LocalEngineConfiguration.INSTANCE);
        } else {
            return new EngineAssignmentRuleResult();
        }
    }

    @Override
    public String toString() {
        if (_enabled) {
            return "Use the local engine.";
        } else {
            return "Do not use the local engine.";
        }
    }

    private final boolean _enabled;

    private static final long serialVersionUID = 1L;
}
