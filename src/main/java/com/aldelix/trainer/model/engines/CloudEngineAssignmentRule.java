/*
 * Rule that claims cloud engines in one datacenter. It walks the shared list of existing
 * configurations and removes every cloud configuration whose account belongs to that datacenter.
 * Of those still running, it enables up to the requested count whose optimal testcase type matches
 * the proxy's and disables the rest. It then asks the proxy to launch new engines for any
 * shortfall. Because matched entries leave the list, later rules and the residual set never see
 * them.
 */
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
 * If possible, use the specified number of cloud machines in the specified datacenter.
 */
public class CloudEngineAssignmentRule implements EngineAssignmentRule {
    public CloudEngineAssignmentRule(CloudDatacenter datacenter, int num_engines, boolean enabled) {
        if (datacenter == null) {
            throw new NullPointerException("datacenter");
        }
        _datacenter = datacenter;
        if (num_engines < 0) {
            throw new IllegalArgumentException("negative engine count: " + num_engines);
        }
        _num_engines = num_engines;
        _enabled = enabled;
    }

    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy) {
        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
        // A disabled rule still walks the list with a budget of 0, so it turns off every running
        // engine in its datacenter and launches nothing.
        int remaining_engines = (_enabled) ? _num_engines : 0;
        for (Iterator<? extends EngineConfiguration> it = existing_configurations.iterator(); it.hasNext();) {
            EngineConfiguration ec = it.next();

            if (!(ec instanceof CloudEngineConfiguration)) {
                continue;
            }
            CloudEngineConfiguration cloud_engine = (CloudEngineConfiguration) ec;
            if (!_datacenter.equals(cloud_engine.getAccount().getDatacenter())) {
                continue;
            }
            // If the script got this far, we have a configuration for this datacenter, which will
            // be removed from the list of existing engines and either reused or disabled.
            it.remove();
            // Finished engines have already been removed from the list, but they are neither
            // reused nor disabled and do not use up the budget.
            if (cloud_engine.isFinishedRunning()) {
                continue;
            }
            boolean useit = remaining_engines > 0;
            TestcaseType type = proxy.getOptimalTypeForEngineLaunch();
            if (type != null) {
                // An engine whose optimal type differs from the proxy's is disabled even when
                // budget remains; with a null proxy type only the budget decides. Example: with a
                // budget of 2 and three running engines of the matching type, the first two are
                // enabled, the third is disabled, and the budget ends at 0.
                useit &= type.equals(ec.getOptimalTestcaseExecutionType());
            }
            proxy.setConfigurationState(ec, useit);
            if (useit) {
                result.add(ec);
                remaining_engines--;
            }
        }
        boolean debug_progress = DebugProperties.getDebugState("AWS.progress");
        if (debug_progress) {
            Debug.log.out("CloudEngineAssignmentRule.appyConfiguration() called with engines_remaining=" + remaining_engines);
        }
        // The whole shortfall becomes one launch request: for example, 5 requested and 2 reused
        // gives launchNewEngines(datacenter, 3), whose future joins the synchronous results.
        if (remaining_engines > 0) {
            result.add(proxy.launchNewEngines(_datacenter, remaining_engines));
        }


        return result;
    }

    public CloudDatacenter getDatacenter() {
        return _datacenter;
    }

    public int getNumberEngines() {
        return _num_engines;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public String toString() {
        return "Try to use " + _num_engines + " load engine(s) in " + _datacenter.toString();
    }

    private final CloudDatacenter _datacenter;
    private final int _num_engines;
    private final boolean _enabled;

    private static final long serialVersionUID = 7899949033649644260L;
}
