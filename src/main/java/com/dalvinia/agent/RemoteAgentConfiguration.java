package com.dalvinia.agent;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * The configuration of a remote machine that runs an agent application, such as a load engine
 * or a server-monitor agent.
 */
public interface RemoteAgentConfiguration
{
	/** @return the agent application running on the remote machine */
	IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;
}
