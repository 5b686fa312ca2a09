package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * Groups the engine configurations created under one cloud account.
 */
public interface CloudEngineGroup<EC extends CloudEngineConfiguration>
{
    /**
     * All engine configurations that belong to this group.
     */
    public Collection<EC> getEngines();
    
    /**
     * Discover all running instances belonging to this group on the cloud.
     */
    public void discoverActiveEngines(EngineConfigurationManager manager) throws Exception;
    
    /**
     * Query cloud provider for current state of engines in this group.
     */
    public void updateEngineStates(CloudEngineStateChangeListener engine_state_change_listener) throws Exception;

    /**
     * Send termination signal to all remote engines running in this group.
     */
    public void terminateAllEngines(CloudEngineStateChangeListener engine_state_change_listener) throws Exception;
    
    /**
     * Accepts any CloudEngineConfiguration, not only the group's EC type.
     */
    public void addEngine(CloudEngineConfiguration cec);
    
    public void scheduleTermination(CloudEngineConfiguration cec);
    
    public CloudAccountConfiguration getAccount();
}
