package com.aldelix.trainer.controller.engines;

/**
 * Base class for cloud provider-specific engine identifiers.
 */
public abstract class CloudEngineIdentifier
{
    /**
     * Every identifier must report the account it belongs to.
     */
    public abstract CloudAccountConfiguration getAccount();
}
