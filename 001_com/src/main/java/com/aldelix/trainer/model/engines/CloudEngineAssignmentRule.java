package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Collection;
import java.util.Iterator;

/**
 * Assignment rule for arranging for a number of test engines to be used in a single
 * cloud datacenter.
 */
public class CloudEngineAssignmentRule implements EngineAssignmentRule {

   /**
    * Creates a rule for a fixed number of engines in a particular datacenter.  All values must be provided
    * (and a non-null for data center).
    *
    * @param datacenter cloud location to which this rule applies
    * @param num_engines number of engines to use when running a test case
    * @param enabled if false then the rule is disabled (i.e., it remains in the configuration, but isn't
    * applied until it is re-enabled).
    */
   public CloudEngineAssignmentRule(
      final CloudDatacenter datacenter, final int num_engines, final boolean enabled ) {

      // Checked explicitly so a bad rule fails at construction rather than later in
      // applyConfiguration or toString.
      if ( datacenter == null ) {
         throw new NullPointerException( "datacenter" );
      }
      _datacenter = datacenter;

      if ( num_engines < 0 ) {
         throw new IllegalArgumentException( "negative engine count: " + num_engines );
      }
      _num_engines = num_engines;

      _enabled = enabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EngineAssignmentRuleResult applyConfiguration(
      final Collection<? extends EngineConfiguration> existing_configurations,
      final EngineConfigurationRequestProxy proxy ) {

      final EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();

      // A disabled rule still runs the loop with a quota of zero, so engines in its datacenter are
      // claimed and turned off rather than left for later rules.
      int remaining_engines = ( _enabled ? _num_engines : 0 );

      for ( Iterator<? extends EngineConfiguration> it = existing_configurations.iterator(); it.hasNext(); ) {

         final EngineConfiguration ec = it.next();
         if ( !( ec instanceof CloudEngineConfiguration ) ) {
            continue;
         }

         final CloudEngineConfiguration cloud_engine = (CloudEngineConfiguration) ec;

         // Engines from other datacenters stay in the collection for rules applied after this one.
         if ( !_datacenter.equals( cloud_engine.getAccount().getDatacenter() ) ) {
            continue;
         }

         // we've got an engine, it's either going to be used by this rule or
         // disabled, so remove from the queue in both cases...
         it.remove();

         // and we don't care about engines which are already shut down
         if ( cloud_engine.isFinishedRunning() ) {
            continue;
         }

         // An engine is kept only while quota remains and, when the proxy has a preferred type,
         // its own optimal type matches. For example, with a quota of 2 and three matching running
         // engines, the first two are enabled and the third disabled.
         boolean useit = ( remaining_engines > 0 );

         // if we have a workable preference to examine, make sure it matches
         final TestcaseType type = proxy.getOptimalTypeForEngineLaunch();
         if ( type != null ) {
            useit &= type.equals( ec.getOptimalTestcaseExecutionType() );
         }

         // Every running engine in this datacenter gets an explicit state, enabled or not.
         proxy.setConfigurationState( ec, useit );
         if ( useit ) {
            result.add( ec );
            --remaining_engines;
         }
      }

      final boolean debug_progress = DebugProperties.getDebugState( "AWS.progress" );
      if ( debug_progress ) {
         Debug.log.out( "CloudEngineAssignmentRule.appyConfiguration() called with engines_remaining=" +
                        remaining_engines );
      }

      // Any shortfall is filled with new launches. For example, a quota of 5 with 3 usable engines
      // launches 2. Engines of the wrong type do not count toward the quota.
      if ( remaining_engines > 0 ) {
         result.add( proxy.launchNewEngines( _datacenter, remaining_engines ) );
      }

      return result;
   }

   /**
    * Returns the cloud datacenter associated with this rule.
    *
    * @return datacenter
    */
   public CloudDatacenter getDatacenter() {
      return _datacenter;
   }

   /**
    * Returns the number of engines associated with this rule.
    *
    * @return count of engines to bring online
    */
   public int getNumberEngines() {
      return _num_engines;
   }

   /**
    * Gets the enabled state of this rule (if disabled, it should be skipped when applying ecm).
    *
    * @return enabled state of this rule
    */
   public boolean getEnabled() {
      return _enabled;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "Try to use " + _num_engines + " load engine(s) in " + _datacenter.toString();
   }

   private final CloudDatacenter _datacenter;
   private final int _num_engines;
   private final boolean _enabled;

   private static final long serialVersionUID = 7899949033649644260L;
}
