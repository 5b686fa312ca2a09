/*
 * Marks every cloud engine among the existing configurations as disabled and takes it out of that
 * collection, leaving all other engines for later rules.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.Collection;
import java.util.Iterator;

/**
 * Assignment rule which disconnects all currently active cloud engines.
 */
public enum DisableCloudEnginesRule implements EngineAssignmentRule {
   INSTANCE;

   /**
    * {@inheritDoc}
    */
   @Override
   public EngineAssignmentRuleResult applyConfiguration(
      final Collection<? extends EngineConfiguration> existing_configurations,
      final EngineConfigurationRequestProxy proxy ) {

      // Removing through the iterator keeps the traversal valid, and it also keeps later rules
      // from reassigning these engines.
      for ( Iterator<? extends EngineConfiguration> it = existing_configurations.iterator(); it.hasNext(); ) {
         final EngineConfiguration ec = it.next();
         if ( ec instanceof CloudEngineConfiguration ) {
            proxy.setConfigurationState( ec, false );
            it.remove();
         }
      }

      // Always an empty result, because this rule never launches or keeps engines.
      return new EngineAssignmentRuleResult();
   }

   @Override
   public String toString() {
      return "Disconnect from any cloud engines not otherwise accounted for.";
   }
}
