package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

import java.util.Collection;
import java.util.Collections;

/**
 * A connection to the simulated cloud provider of a {@link MockCloudAccountConfiguration}.
 */
class MockCloudAccountConnection extends CloudAccountConnection<MockCloudEngineConfiguration>
{
    MockCloudAccountConnection(MockCloudAccountConfiguration account)
    {
        super(account);
    }

    /**
     * The simulated engines are started without machine images, so there are none to choose.
     */
    @Override
    public Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes()
    {
        return Collections.emptyList();
    }

    @Override
    public CloudEngineGroup<MockCloudEngineConfiguration> createNewEngineGroup()
    {
        return new MockCloudEngineGroup(this);
    }
}
