package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Singleton engine configuration used for the local engine.
 *
 */
public class LocalEngineConfiguration extends EngineConfiguration {
    private LocalEngineConfiguration() {
        // Local is only the fallback, so it starts with auto-enable off. prepareEngines() turns it
        // on.
        setAutoEnable(false);
    }
    @Override
    protected LocalPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
        // Always the local engine singleton, with no remote connection.
        return LocalPlaybackEngine.getInstance();
    }
    /**
     * Returns a singleton application control interface for the local application.
     * 
     * @return a singleton control for the local application
     */
    @Override
    public IAgentApplication getApplicationControl() {
        return AgentApplication.getLocalInstance();
    }
    @Override
    public String getEngineName() {
        return TextFactory.getText(LocalEngineConfiguration.class.getSimpleName()+".engine.name");
    }
    /**
     * The only instance, because the constructor is private.
     */
    public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();
}
