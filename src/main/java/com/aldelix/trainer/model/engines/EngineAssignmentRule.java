/*
 * One step of an assignment: it may remove the configurations it handles from the shared
 * collection and acts only through the proxy.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.io.Serializable;
import java.util.Collection;

public interface EngineAssignmentRule extends Serializable {

    EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy);
}
