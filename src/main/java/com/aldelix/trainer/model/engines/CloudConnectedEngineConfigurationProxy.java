/*
 * Cloud-capable proxy that launches engines asynchronously. launchNewEngines checks the count,
 * then submits a task to this instance's launch pool. The task looks up the first account for the
 * datacenter, picks a launch recipe for the optimal testcase type and hands the actual launch to
 * the subclass's runCloudEngineLauncher. The pool and the account map belong to each instance, and
 * the map is loaded from the configured accounts when the proxy is built.
 */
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

abstract class CloudConnectedEngineConfigurationProxy extends AbstractEngineConfigurationRequestProxy {
    public CloudConnectedEngineConfigurationProxy(LoadProfile profile) {
        super(profile);
    }

    @Override
    public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(final CloudDatacenter datacenter, final int engines) {
        // A negative count throws on the caller's thread. Zero returns an already completed empty
        // list without touching the pool or the accounts.
        if (engines < 0) {
            throw new IllegalArgumentException("engines: " + engines);
        } else if (engines == 0) {
            return Futures.immediateFuture(Collections.<EngineConfigurationResult> emptyList());
        }

        // The account lookup happens when the pool runs the callable, not during this call, so a
        // missing account is raised from call() inside the pool rather than here.
        return _engine_launch_pool.startEngines(new Callable<List<EngineConfigurationResult>>() {
            public List<EngineConfigurationResult> call() throws Exception {
                CloudAccountConfiguration account = getCloudAccountMap().getFirstConfiguration(datacenter);
                if (account == null) {
                    throw new NoSuchElementException(TextFactory.getText("EngineConfigurationApplicator.missing_account", datacenter.toString()));
                } else {
                    return runCloudEngineLauncher(account, getBestCloudMachineProviderForTestcaseType(account, getOptimalTypeForEngineLaunch()), engines);
                }
            }
        });
    }

    /**
     * Runs on the pool's side, may throw, and always receives an engine count of at least 1,
     * because zero and negative counts are handled before submission.
     */
    protected abstract List<EngineConfigurationResult> runCloudEngineLauncher(CloudAccountConfiguration account, ICloudMachineLaunchRecipeProvider recipe, int engines) throws Exception;

    CloudEngineLaunchPool getLaunchPool() {
        return _engine_launch_pool;
    }

    CloudAccountConfigurationMap getCloudAccountMap() {
        return _cloud_accounts;
    }

    private final CloudEngineLaunchPool _engine_launch_pool = new CloudEngineLaunchPool();
    /**
     * A field initializer, so each proxy reads the configured accounts once, while it is being
     * constructed.
     */
    private final CloudAccountConfigurationMap _cloud_accounts = CloudAccountConfigurationMap.loadConfiguredAccounts();
}
