/*
 * Singleton configuration for the playback engine in this process: it starts with auto-enable off,
 * connecting returns the shared LocalPlaybackEngine instance, and its display name comes from
 * localized text.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.TextFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class LocalEngineConfiguration extends EngineConfiguration {
   private LocalEngineConfiguration () {
      setAutoEnable( false );
   }

   @Override
   protected LocalPlaybackEngine connectToEngine () throws RemoteException, NotBoundException {
      return LocalPlaybackEngine.getInstance();
   }

   public String getEngineName () {
      return TextFactory.getText( "LocalEngineConfiguration.engine.name" );
   }

   public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();
}
