package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Utility class for instantiation of providers which work for a variety of purposes.
 */
public final class CloudMachineLaunchRecipeProviders {

   private CloudMachineLaunchRecipeProviders() {
   }

   /**
    * Returns a cloud machine provider from a matcher.  This works by selecting the most suitable
    * from the cloud launch recipes list in an Amazon connection.
    *
    * @param matcher scoring agent that determines which recipe is best
    * @return fully initialized provider
    */
   public static final ICloudMachineLaunchRecipeProvider createFromCloudImageMatcher(
      final CloudImageMatcher matcher ) {
      return new ICloudMachineLaunchRecipeProvider() {
         /**
          * {@inheritDoc}
          */
         @Override
         public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe( final AmazonConnection connection )
            throws Exception {
            // The recipes are copied before sorting so the connection's own collection is not
            // reordered.
            final List<AmazonAMICloudMachineLaunchRecipe> amis = new ArrayList<AmazonAMICloudMachineLaunchRecipe>(
               connection.getCloudLaunchRecipes() );
            Collections.sort( amis, matcher );
            // The matcher sorts the best recipe last, so the last element is the one chosen.
            return CollectionUtils.last( amis );
         }

         @Override
         public Set<TestcaseType> getExpectedTestcaseTypes() {
            return matcher.getExpectedEngineTypes();
         }
      };
   }

   /**
    * Returns a cloud machine provider that uses a single launch recipe.
    *
    * @param recipe specific recipe to supply to the requestor
    * @return fully initialized provider
    */
   public static final ICloudMachineLaunchRecipeProvider createFromCloudMachineLaunchRecipe(
      final CloudMachineLaunchRecipe recipe ) {
      return new ICloudMachineLaunchRecipeProvider() {
         /**
          * {@inheritDoc}
          */
         @Override
         public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe( final AmazonConnection connection )
            throws Exception {
            // The same recipe is returned for every connection; the connection is not consulted.
            return recipe;
         }

         @Override
         public Set<TestcaseType> getExpectedTestcaseTypes() {
            // The expected types come from the fixed recipe, not from any requested testcase type.
            return Collections.singleton( recipe.getTestcaseType() );
         }
      };
   }
}
