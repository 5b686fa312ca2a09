/*
 * Dry-run proxy that tallies what an assignment configuration would do instead of changing real
 * engines. Rules report enables, disables and launches to it, and it counts existing engines
 * enabled, cloud engines requested and whether the local engine would run. Launches only record
 * their count and return a completed future holding a message, and they raise a flag when a
 * datacenter has no account. After configure returns, the totals and the residual engines can be
 * read, and if nothing would run, the local engine is enabled as a fallback.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.model.LoadProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class EngineAssignmentSimulator extends AbstractEngineConfigurationRequestProxy {

    public EngineAssignmentSimulator(LoadProfile profile) {
        super(profile);
    }

    public void enableNewConfiguration(EngineConfiguration config) {
        if (config instanceof LocalEngineConfiguration) {
            // The local engine is a flag rather than a count, so reporting it twice still adds
            // only 1 to the total.
            _local_engine_state = true;
        } else {
            _existing_engines_enabled++;
        }
    }

    public void setConfigurationState(EngineConfiguration config, boolean enabled) {
        // Only enabling counts: a disable call leaves the counter untouched, and for the local
        // engine the flag follows the last call.
        if (enabled && !(config instanceof LocalEngineConfiguration)) {
            _existing_engines_enabled++;
        }
        if (config instanceof LocalEngineConfiguration) {
            _local_engine_state = enabled;
        }
    }

    public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter datacenter, int engines) {
        // The count is added even for 0, but the account check runs only for a positive count.
        // Once the flag is set, |= keeps it set.
        _cloud_engines_launched += engines;
        if (engines > 0) {
            _is_further_config_required |= (getCloudAccountMap().getFirstConfiguration(datacenter) == null);
        }
        // A single message result stands for the whole batch, whatever the count.
        return Futures.immediateFuture(Collections.singletonList(new EngineConfigurationResult("Launched " + engines + " mock engines in " + datacenter)));
    }

    public void setRemainingEngines(Collection<EngineConfiguration> remaining) {
        // Called by EngineAssignmentConfiguration.run after all rules. Leftover engines enter the
        // tally with their current enabled state. Setting this list is what lets
        // getResidualEngines stop throwing.
        _remaining_engines = new ArrayList<EngineConfiguration>(remaining);
        for (EngineConfiguration ec : _remaining_engines) {
            if (ec.isEnabled() && !(ec instanceof LocalEngineConfiguration)) {
                _existing_engines_enabled++;
            }
            if (ec instanceof LocalEngineConfiguration) {
                _local_engine_state = ec.isEnabled();
            }
        }
    }

    public List<EngineConfiguration> getResidualEngines() {
        if (_remaining_engines == null) {
            throw new IllegalStateException("simulation incomplete");
        } else {
            return Collections.unmodifiableList(_remaining_engines);
        }
    }

    public int getTotalEngines() {
        // Example: 2 existing engines enabled, 3 launched and the local engine on give 6.
        return _existing_engines_enabled + _cloud_engines_launched + ((_local_engine_state) ? 1 : 0);
    }

    public int getNewCloudEngines() {
        return _cloud_engines_launched;
    }

    public int getExistingEnginesEnabled() {
        return _existing_engines_enabled;
    }

    public boolean getLocalEngineEnabled() {
        return _local_engine_state;
    }

    public boolean isFurtherConfigurationRequired() {
        return _is_further_config_required;
    }

    private CloudAccountConfigurationMap getCloudAccountMap() {
        // Loaded on the first launch with a positive count, so a simulation with no launches never
        // reads the accounts.
        if (_cloud_account_map == null) {
            _cloud_account_map = CloudAccountConfigurationMap.loadConfiguredAccounts();
        }
        return _cloud_account_map;
    }

    @Override
    public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration config) {
        EngineAssignmentRuleResult result = super.configure(config);

        // Checked after every rule and the residual engines, so the local engine is forced on only
        // when the run would otherwise have no engine at all.
        if (getTotalEngines() == 0) {
            setConfigurationState(LocalEngineConfiguration.INSTANCE, true);
            result.add(LocalEngineConfiguration.INSTANCE);
        }
        return result;
    }

    private int _existing_engines_enabled;
    private int _cloud_engines_launched;
    private List<EngineConfiguration> _remaining_engines;
    private boolean _is_further_config_required = false;
    private boolean _local_engine_state;

    private CloudAccountConfigurationMap _cloud_account_map = null;

}
