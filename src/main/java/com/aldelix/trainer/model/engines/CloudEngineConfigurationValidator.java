package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;
import java.util.List;

/**
 * Simple subclass of {@link CloudConnectedEngineConfigurationProxy} which provides an implementation of error
 * checking specific to configuration through {@link CloudEngineLauncher#validateCanLaunchEngines(boolean)}.  In
 * particular, this treats all requests as new engines.
 */
public class CloudEngineConfigurationValidator extends CloudConnectedEngineConfigurationProxy {

   /**
    * Constructor.
    *
    * @param profile load profile associated with engine configuration checking
    */
   public CloudEngineConfigurationValidator( final LoadProfile profile ) {
      super( profile );
   }

   /**
    * Empty implementation, engines won't get changed.
    * {@inheritDoc}
    */
   @Override
   public void enableNewConfiguration( final EngineConfiguration config ) {
   }

   /**
    * Empty implementation, engines won't get changed.
    * {@inheritDoc}
    */
   @Override
   public void setConfigurationState( final EngineConfiguration ec, final boolean enable ) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected List<EngineConfigurationResult> runCloudEngineLauncher( final CloudAccountConfiguration account,
      final ICloudMachineLaunchRecipeProvider provider, final int engines ) throws Exception {
      // The launcher is built only so that it can validate the request; the result is its
      // validation messages turned into results, and nothing is started here.
      final CloudEngineLauncher launcher = account.createCloudEngineLauncher( provider, engines, null );
      return EngineConfigurationResult.fromMessages( launcher.validateCanLaunchEngines( false ) );
   }

   /**
    * Empty implementation, engines won't get changed.
    * {@inheritDoc}
    */
   @Override
   public void setRemainingEngines( final Collection<EngineConfiguration> remaining ) {
   }

   /**
    * Waits for all pending cloud engine validation tasks to complete.
    *
    * @param listener progress callback for monitoring launch progress/failures
    * @throws InterruptedException if interrupted while waiting
    * @throws CancelledOperationException if the listener requested cancellation
    */
   public void awaitCompletion( final ConcurrentStepProgressListener listener )
      throws InterruptedException, CancelledOperationException {
      // Blocks until every validation task submitted through launchNewEngines has finished. If the
      // listener cancels, all tasks in the pool are cancelled and the exception is rethrown.
      getLaunchPool().awaitCompletion( listener );
   }
}
