package com.aldelix.trainer.controller.engines;

import java.util.concurrent.Callable;

/**
 * A task that enables an existing engine configuration.
 */
public class ConfigurationEnableTask
    implements Callable<EngineConfiguration>
{
    /**
     * Constructor.
     * 
     * @param config the configuration being enabled.
     */
    public ConfigurationEnableTask (EngineConfiguration config)
    {
        _configuration = config;
    }

    @Override
    public EngineConfiguration call() throws Exception
    {
        // Any exception from enable() propagates to whoever reads the task's Future; on success
        // the configuration is returned.
        _configuration.enable();
        return _configuration;
    }

    protected final EngineConfiguration _configuration;
}
