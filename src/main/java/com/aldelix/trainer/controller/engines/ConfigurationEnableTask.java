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

    /**
     * @param config the configuration being enabled.
     * @param add_to_manager whether the configuration is first added to the engine configuration manager.
     */
    public ConfigurationEnableTask (EngineConfiguration config, boolean add_to_manager)
    {
        this (config);
        _add_to_manager = add_to_manager;
    }

    /**
     * @param notify whether a failed enable is also reported to the manager's listeners as a failed
     *        automatic activation.
     */
    public void setNotifyAutomaticEnableListenersOnFailure (boolean notify)
    {
        _notify_on_failure = notify;
    }

    @Override
    public EngineConfiguration call() throws Exception
    {
        // Any exception from enable() propagates to whoever reads the task's Future; on success
        // the configuration is returned.
        if (_add_to_manager)
            EngineConfigurationManager.INSTANCE.addConfiguration (_configuration);
        try
        {
            _configuration.enable();
        }
        catch (Exception e)
        {
            if (_notify_on_failure)
                EngineConfigurationManager.INSTANCE._activation_listener.engineAutoActivationFailed (_configuration, e);
            throw e;
        }
        return _configuration;
    }

    protected final EngineConfiguration _configuration;
    private boolean _add_to_manager = false;
    private volatile boolean _notify_on_failure = false;
}
