/*
 * Supplies what a cloud launch needs: a launch recipe built from an Amazon connection, which may
 * throw, and the testcase types the machines are expected to run.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Set;

public interface ICloudMachineLaunchRecipeProvider {

    CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection connection) throws Exception;

    Set<TestcaseType> getExpectedTestcaseTypes();
}
