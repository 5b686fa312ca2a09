package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.UserDataEngines;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.trainer.model.TestcaseType;

/**
 * Provides a convenience framework for writing {@link EngineConfigurationRequestProxy} implementations.  Such
 * classes should always extend this class.
 */
public abstract class AbstractEngineConfigurationRequestProxy implements EngineConfigurationRequestProxy {

   /**
    * Constructor.
    *
    * @param profile target load profile to which engine configuration is being applied
    */
   public AbstractEngineConfigurationRequestProxy( final LoadProfile profile ) {
      // The preferred engine type is fixed once, from the profile: a single browser testcase makes
      // the whole profile prefer real-browser engines, otherwise HTTP. Later changes to the
      // profile are not seen by this proxy.
      _optimal_type = ( profile.includesBrowserTestcases() ? TestcaseType.REAL_BROWSER : TestcaseType.HTTP );      
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TestcaseType getOptimalTypeForEngineLaunch() {
      return _optimal_type;
   }

   /**
    * Returns the "best" cloud machine provider for a given testcase type and account type combination.
    *
    * @param account cloud account for which the returned provider should work
    * @param t the type of testcase we're trying to run; determines which machine type (e.g., HTTP or browser
    * engine) to return
    * @return fully initialized provider
    */
   public static ICloudMachineLaunchRecipeProvider getBestCloudMachineProviderForTestcaseType(
      final CloudAccountConfiguration account, final TestcaseType t ) {

      // Only HTTP testcases on Amazon accounts get the fixed named recipe. Every other
      // combination, including a null type, ranks the account's images with a matcher built for
      // that type.
      if ( TestcaseType.HTTP.equals( t ) && account instanceof AmazonConfiguration ) {
         return CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(
            UserDataEngines.getUserDataEngine( "http-engine-medium", (AmazonConfiguration) account ) );
      }

      return CloudMachineLaunchRecipeProviders.createFromCloudImageMatcher( new CloudImageMatcher( t ) );
   }

   /**
    * Runs the given engine assignment configuration against this proxy.
    *
    * @param config configuration to apply
    * @return result of applying the configuration
    */
   public EngineAssignmentRuleResult configure( final EngineAssignmentConfiguration config ) {
      // The configuration does the work; this proxy is passed in as the target of its state
      // changes and launch requests.
      return config.run( this );
   }

   private final TestcaseType _optimal_type;
}
