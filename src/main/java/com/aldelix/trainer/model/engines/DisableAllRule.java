package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.Collection;

/**
 * Assignment rule which disconnects all currently active engines.  Frequently combined with other rules to provide
 * specific handling for engines from particular datacenters.
 */
public enum DisableAllRule implements EngineAssignmentRule {
   INSTANCE;

   /**
    * {@inheritDoc}
    */
   @Override
   public EngineAssignmentRuleResult applyConfiguration(
      final Collection<? extends EngineConfiguration> existing_configurations,
      final EngineConfigurationRequestProxy ecm_proxy ) {

      for ( EngineConfiguration config : existing_configurations ) {
         ecm_proxy.setConfigurationState( config, false );
      }

      // Clearing the collection leaves no engines for rules applied after this one, so the caller
      // must pass a mutable collection.
      existing_configurations.clear();
      return new EngineAssignmentRuleResult();
   }

   @Override
   public String toString() {
      return "Disconnect from all load engines.";
   }
}
