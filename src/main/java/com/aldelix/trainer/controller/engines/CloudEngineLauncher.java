package com.aldelix.trainer.controller.engines;

import java.util.List;

public abstract class CloudEngineLauncher
{
    /**
     * Number of engines this launcher starts, fixed at construction.
     */
    protected final int _cloud_engine_count;
    
    protected CloudEngineLauncher(int engines)
    {
        _cloud_engine_count = engines;
    }

    /**
     * Launch cloud machine instances using cloud provider's API.
     * @return A list of launched engine configurations.
     * @throws Exception if launching threw an exception.
     */
    public abstract List<CloudEngineConfiguration> launchEngines(boolean disable_test_mode) throws Exception;

    /**
     * Checks whether launching can go ahead before any engine is started.
     */
    public abstract List<String> validateCanLaunchEngines(boolean disable_test_mode) throws Exception;
}
