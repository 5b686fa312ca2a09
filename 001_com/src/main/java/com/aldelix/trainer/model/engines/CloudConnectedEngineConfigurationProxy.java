package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * Subclass of engine configuration applicator which require access to cloud accounts, credentials and public
 * datacenters.  In the current implementation, this just handles the launch of new cloud engines.
 */
abstract class CloudConnectedEngineConfigurationProxy extends AbstractEngineConfigurationRequestProxy {

   /**
    * Constructor expected to be automatically called by subclass implementations.
    *
    * @param profile target load profile to which engine configuration is being applied
    */
   public CloudConnectedEngineConfigurationProxy( final LoadProfile profile ) {
      super( profile );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(
      final CloudDatacenter datacenter, final int engines ) {
      // Negative counts are rejected here, synchronously, rather than inside the pool task.
      if ( engines < 0 ) {
         throw new IllegalArgumentException( "engines: " + engines );
      }
      // Zero engines submits no task, so the pool has nothing extra to wait for and the account
      // lookup never runs.
      if ( engines == 0 ) {
         return Futures.immediateFuture( Collections.<EngineConfigurationResult>emptyList() );
      }

      return _engine_launch_pool.startEngines( new Callable<List<EngineConfigurationResult>>() {
         @Override
         public List<EngineConfigurationResult> call() throws Exception {
            // The account is looked up inside the task on the pool's thread, so a missing account
            // surfaces as a failed future, not as an exception from this call. Only the first
            // account configured for the datacenter is used.
            final CloudAccountConfiguration account =
               CloudConnectedEngineConfigurationProxy.this.getCloudAccountMap().getFirstConfiguration( datacenter );
            if ( account == null ) {
               throw new NoSuchElementException( TextFactory.getText(
                  "EngineConfigurationApplicator.missing_account", datacenter.toString() ) );
            }

            // The preferred type fixed at construction picks the machine provider for every launch
            // from this proxy.
            return CloudConnectedEngineConfigurationProxy.this.runCloudEngineLauncher( account,
               getBestCloudMachineProviderForTestcaseType( account, getOptimalTypeForEngineLaunch() ),
               engines );
         }
      } );
   }

   /**
    * Calls the engine launch code particular to this subclass.
    *
    * @param account cloud account to launch from
    * @param provider engine recipe provider
    * @param engines number of engines to launch
    * @return results of the launch operation
    * @throws Exception error launching or validating
    */
   protected abstract List<EngineConfigurationResult> runCloudEngineLauncher(
      final CloudAccountConfiguration account, final ICloudMachineLaunchRecipeProvider provider, final int engines )
      throws Exception;

   /**
    * Returns the engine launch pool associated with this proxy.
    *
    * @return the launch pool
    */
   CloudEngineLaunchPool getLaunchPool() {
      return _engine_launch_pool;
   }

   /**
    * Returns the cloud account map for this proxy.
    *
    * @return account map
    */
   CloudAccountConfigurationMap getCloudAccountMap() {
      return _cloud_accounts;
   }

   /**
    * Each proxy owns its own launch pool, so awaiting completion covers only launches requested
    * through this proxy.
    */
   private final CloudEngineLaunchPool _engine_launch_pool = new CloudEngineLaunchPool();
   /**
    * Accounts are loaded when the proxy is built.
    */
   private final CloudAccountConfigurationMap _cloud_accounts = CloudAccountConfigurationMap.loadConfiguredAccounts();
}
