package com.aldelix.trainer.controller.engines;

import java.util.Collection;

public abstract class CloudAccountConnection<EC extends CloudEngineConfiguration>
{
    protected final CloudAccountConfiguration _account;

    public CloudAccountConnection(CloudAccountConfiguration account)
    {
        // Rejected here so equals, hashCode and toString can use _account without null checks.
        if (account == null)  throw new NullPointerException("account");

        this._account = account;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)  return false;
        if (obj == this)  return true;
        // Equal only for the same runtime class, matching the class term in hashCode.
        if (obj.getClass() != this.getClass())  return false;

        CloudAccountConnection<?> that = (CloudAccountConnection<?>) obj;
        // Account equality means the same internal ID, not the same credentials.
        return this._account.equals(that._account);
    }

    @Override
    public int hashCode()
    {
        return this.getClass().hashCode() ^ this._account.hashCode();
    }

    @Override
    public String toString()
    {
        return _account.toString();
    }

    public CloudAccountConfiguration getAccount()
    {
        return _account;
    }
    
    /**
     * Retrieve a collection of cloud launch recipe objects for this account/engine.
     * @return a collection of cloud launch recipe objects for this account/engine.
     * @throws Exception if there was a problem retrieving the collection of cloud launch recipe objects for this account/engine.
     */
    public abstract Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception;

	public abstract CloudEngineGroup<EC> createNewEngineGroup();
}
