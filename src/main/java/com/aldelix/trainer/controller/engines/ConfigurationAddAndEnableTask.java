package com.aldelix.trainer.controller.engines;

/**
 * A task that takes an engine configuration and
 * adds it to a manager, then enables it.
 */
public class ConfigurationAddAndEnableTask
    extends ConfigurationEnableTask
{
    /**
     * Constructor.
     * 
     * @param config the configuration being added and enabled.
     */
    public ConfigurationAddAndEnableTask (EngineConfiguration config)
    {
        super (config);
    }

    @Override
    public EngineConfiguration call() throws Exception
    {
        // Added before enabling, so the manager keeps the configuration even if enable() throws.
        EngineConfigurationManager.INSTANCE.addConfiguration (_configuration);
        return super.call();
    }
}
