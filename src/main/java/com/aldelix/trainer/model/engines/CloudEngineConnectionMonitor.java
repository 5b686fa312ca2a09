package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

/**
 * Support interface for keeping track of all cloud engines which have been launched and are not yet connected
 * to the controller software.
 */
public interface CloudEngineConnectionMonitor {
   /** Used to register a pending connection on an engine. */
   void registerPendingCloudEngineConnection( final CloudEngineConfiguration engine );
}
