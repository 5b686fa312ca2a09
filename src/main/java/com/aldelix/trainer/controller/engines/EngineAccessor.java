/*
 * Abstracts how an iPlaybackEngine is obtained, with RMI lookup failures in its signature; the
 * shared constant returns the in-process LocalPlaybackEngine instance.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public interface EngineAccessor
{
    iPlaybackEngine getEngine()
            throws RemoteException, NotBoundException;

    public static final EngineAccessor LOCAL_ENGINE_ACCESSOR = new EngineAccessor()
    {
        @Override
        public iPlaybackEngine getEngine() throws RemoteException, NotBoundException
        {
            return LocalPlaybackEngine.getInstance();
        }
    };
}
