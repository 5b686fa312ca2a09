/*
 * A mock cloud account that builds launchers whose engines are created locally instead of on a
 * provider. The launcher waits through a simulated API delay and then creates the requested number
 * of mock engine configurations. It registers each with the global configuration manager and the
 * connection monitor, then schedules its simulated remote state changes. All of this goes through
 * the account's one state changer, which is created lazily under the account's lock.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An implementation of the CloudAccountConfiguration
 * that does not require real cloud machines on the internet.
 * <p>
 * Characteristics of the cloud come from a simple model rather than from
 * a real cloud provider.
 */
public class MockCloudAccountConfiguration extends CloudAccountConfiguration {
    /**
     * Null until the first call to getStateChanger creates it; after that each launch of this
     * account reuses it.
     */
    private MockEngineRemoteStateChanger _state_changer;

    public static final String ID = "Mock-";

    public MockCloudAccountConfiguration() {
        setName("Mock Cloud Provider");
    }


    public MockCloudAccountConfiguration(File file) throws IOException {load(file);}

    /**
     * The clone gets a fresh internal id so it is distinct from its source, and its state changer
     * starts null, so it builds its own on first use.
     */
    @Override public CloudAccountConfiguration clone() {
        MockCloudAccountConfiguration result = new MockCloudAccountConfiguration();
        result.importProperties(this);
        result.regenerateInternalId();
        return result;
    }



    @Override public void differentiate(List<CloudAccountConfiguration> configs) {
    }

    @Override
    public CloudDatacenter getDatacenter() {
        return MockCloudDatacenter.CLOUD_9;
    }

    @Override
    public String getAccountTypeIdentifier() {
        return ID;
    }



    @Override public CloudEngineLauncher
                     createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider matcher,
                                               final int num_engines,
                                               final CloudEngineConnectionMonitor connection_monitor) {
        // Zero is accepted and yields a launcher that creates no engines; only negative counts are
        // rejected.
        if (num_engines < 0) {
            throw new IllegalArgumentException();
        }
        Set<TestcaseType> types = matcher.getExpectedTestcaseTypes();
        // Every engine this launcher creates gets this same type: the first of the expected types,
        // or null when that set is empty.
        final TestcaseType pref_type = (types.isEmpty()) ? null : CollectionUtils.first(types);
        return new CloudEngineLauncher(num_engines) {
            @Override public List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception {
                List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();
                MockEngineRemoteStateChanger starter = getStateChanger();
                starter.delayForStartEngineApiCall();
                for (int i = 0; i < _cloud_engine_count; ++i) {
                    MockCloudEngineConfiguration config = new MockCloudEngineConfiguration(pref_type, MockCloudAccountConfiguration.this);
                    // Each config is registered with the manager and the monitor before its state
                    // changes are scheduled on the next line.
                    EngineConfigurationManager.INSTANCE.addConfiguration(config);
                    connection_monitor.registerPendingCloudEngineConnection(config);
                    starter.scheduleRemoteStateChanges(config);
                    result.add(config);
                }

                return result;
            }

            // This only simulates the API delay; it ignores fail_fast and always returns one
            // success message.
            @Override public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception {
                getStateChanger().delayForStartEngineApiCall();
                return Collections.singletonList("Validated launching some mock engines.");
            }
        };
    }

    @Override public CloudAccountConnection<?> createConnection() {
        return new MockCloudAccountConnection(this);
    }





    /**
     * Synchronized so that concurrent callers cannot each create a separate state changer for the
     * same account.
     */
    synchronized MockEngineRemoteStateChanger getStateChanger() {
        if (_state_changer == null) {
            _state_changer = new MockEngineRemoteStateChanger(this);
        }
        return _state_changer;
    }
}
