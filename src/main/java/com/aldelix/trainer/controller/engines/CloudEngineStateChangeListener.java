package com.aldelix.trainer.controller.engines;

/**
 * Interface to be implemented to receive cloud engine state updates.
 */
public interface CloudEngineStateChangeListener
{
    /**
     * Communicates any changes in cloud engine's state.
     */
    public void engineConfigurationStateChanged(CloudEngineConfiguration cec);

    /**
     * Communicates a failure while updating a cloud engine's state.
     */
    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration cec, final Exception e);
}
