/*
 * Base for engine request proxies: the testcase type that new engines should run is fixed once
 * from the load profile at construction. A static helper picks how a cloud machine is launched for
 * a given account and type. configure hands an assignment configuration back to this proxy, so
 * each rule in it can call the proxy's methods.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.UserDataEngines;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.trainer.model.TestcaseType;

public abstract class AbstractEngineConfigurationRequestProxy implements EngineConfigurationRequestProxy {
    private final TestcaseType _optimal_type;

    public AbstractEngineConfigurationRequestProxy(LoadProfile profile) {
        // Any profile that reports browser testcases gets REAL_BROWSER, and every other profile
        // gets HTTP; the value never changes for this proxy.
        _optimal_type = (profile.includesBrowserTestcases()) ? TestcaseType.REAL_BROWSER : TestcaseType.HTTP;
    }

    public TestcaseType getOptimalTypeForEngineLaunch() {
        return _optimal_type;
    }

    /**
     * @param account the account
     * @param testcase_type the testcase type the engines should run
     * @return a recipe for launching a cloud machine appropriate for that account, that will also run engines
     */
    public static ICloudMachineLaunchRecipeProvider getBestCloudMachineProviderForTestcaseType(CloudAccountConfiguration account, TestcaseType testcase_type) {
        if (account instanceof AmazonConfiguration) {
            AmazonConfiguration amazon_account = (AmazonConfiguration) account;
            // The constant sits on the left of equals, so a null type falls through both branches
            // to the image matcher below, as does any account that is not an Amazon one.
            if (TestcaseType.HTTP.equals(testcase_type)) {
                return CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(UserDataEngines.getUserDataEngine("http-engine-medium", amazon_account));
            } else if (TestcaseType.REAL_BROWSER.equals(testcase_type)) {
                return CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(UserDataEngines.getUserDataEngine("realbrowser-engine-medium", amazon_account));
            }
        }
        // otherwise pick the best matching cloud image
        return CloudMachineLaunchRecipeProviders.createFromCloudImageMatcher(new CloudImageMatcher(testcase_type));
    }

    /**
     * EngineAssignmentConfiguration.run applies its rules in list order against this proxy, then
     * passes whatever configurations no rule removed to setRemainingEngines.
     */
    public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration config) {
        return config.run(this);
    }

}
