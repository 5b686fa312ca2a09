/*
 * Turns the network location supplied by a subclass's getAddress into remote handles.
 * connectToEngine looks up a playback engine at that host and port and gives it this
 * configuration's engine name. getApplicationControl looks up the agent control at the same host
 * and port.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class BaseRemoteEngineConfiguration extends EngineConfiguration implements RemoteAgentConfiguration
{
    @Override
    protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException
    {
        HostPort addy = getAddress();
        // A missing address is raised as RemoteException, so callers can handle it like a failed
        // remote lookup.
        if (addy == null)  throw new RemoteException("Engine has no address!");
        iPlaybackEngine pe =
            RemotePlaybackEngine.getInstance(
                addy.getHostName().toString(),
                addy.getPort(),
                null
            );
        pe.setName(getEngineName());
        return pe;
    }

    // IMPLEMENTATION OF RemoteAgentConfiguration

    @Override
    public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException
    {
        HostPort addy = getAddress();
        // Same guard as connectToEngine, so both lookups fail the same way when no address is
        // configured.
        if (addy == null)  throw new RemoteException("Engine has no address!");
        return RemotePlaybackEngine.getAgentControl(
            addy.getHostName().toString(),
            addy.getPort(),
            null
        );
    }

    /**
     * Extracts network location of the remote engine from the configuration.
     */
    public abstract HostPort getAddress();
}
