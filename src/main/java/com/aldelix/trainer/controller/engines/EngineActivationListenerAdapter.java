/*
 * Gives empty implementations of every EngineActivationListener callback, including the two
 * cloud-state ones it inherits, so a subclass overrides only the events it cares about. It is
 * declared abstract though no method is abstract, so it can only be used through a subclass.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

public abstract class EngineActivationListenerAdapter implements EngineActivationListener
{
    /**
     * These two come from CloudEngineStateChangeListener; like the others, they ignore their
     * arguments.
     */
    @Override
    public void engineConfigurationStateChanged(final CloudEngineConfiguration config)
    {

    }

    @Override
    public void engineConfigurationStateChangeFailed(final CloudEngineConfiguration config, final Exception ex)
    {

    }

    @Override
    public void engineConfigurationAdded(final EngineConfiguration config)
    {

    }

    @Override
    public void engineActivationStateChanged(final EngineConfiguration config)
    {

    }

    @Override
    public void engineForcablyDisabled(final EngineConfiguration config, final EngineMetricSetDefinition definitions, final Exception ex)
    {

    }

    @Override
    public void engineConfigurationRemoved(final EngineConfiguration config)
    {

    }

    @Override
    public void engineAutoActivationFailed(final EngineConfiguration config, final Exception ex)
    {

    }
}
