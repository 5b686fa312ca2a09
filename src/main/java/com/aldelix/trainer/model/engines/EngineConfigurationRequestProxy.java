/*
 * Operations a rule may request while assignments run. Engine launches return a future, so their
 * results can arrive later. EngineAssignmentConfiguration.run calls setRemainingEngines once,
 * after every rule, with the configurations none removed.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.List;

public interface EngineConfigurationRequestProxy {

    void enableNewConfiguration(EngineConfiguration config);

    void setConfigurationState(EngineConfiguration config, boolean enabled);

    ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter datacenter, int engines);

    void setRemainingEngines(Collection<EngineConfiguration> remaining);

    TestcaseType getOptimalTypeForEngineLaunch();
}
