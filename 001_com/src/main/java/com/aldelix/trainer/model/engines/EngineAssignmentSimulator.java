/*
 * Proxy that works out what an assignment would do without connecting or launching any engine. It
 * counts enabled existing engines, adds up requested cloud engines, records the local engine's
 * state, and sets a flag when engines are requested in a datacenter that has no configured cloud
 * account. configure runs the rules through the superclass, and the getters report the totals
 * afterwards. If nothing would be used at all, it falls back to the local engine.
 * getResidualEngines throws until setRemainingEngines has been called.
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

    @Override
    public void enableNewConfiguration(EngineConfiguration config) {

        // A new configuration is counted the same way as an existing engine that is switched on.
        ++_existing_engines_enabled;
    }

    @Override
    public void setConfigurationState(EngineConfiguration config, boolean enabled) {
        // Disabling never lowers the count; the enabled-engine counter only ever increases.
        if (enabled) {
            ++_existing_engines_enabled;
        }
        // Only the local configuration affects the local state, and the latest call wins.
        if (config instanceof LocalEngineConfiguration) {
            _local_engine_state = enabled;
        }
    }

    @Override
    public ListenableFuture<List<EngineConfigurationResult>> launchNewEngines(CloudDatacenter datacenter, int engines) {
        _cloud_engines_launched += engines;
        // Accounts are looked up only when engines are actually requested, and |= keeps the flag
        // set once any datacenter lacked an account.
        if (engines > 0) {
            _is_further_config_required |= (getCloudAccountMap().getFirstConfiguration(datacenter) == null);
        }
        // The result carries only a descriptive message that names the count and the datacenter.
        return Futures.immediateFuture(Collections.singletonList(new EngineConfigurationResult("Launched " + engines + " mock engines in " + datacenter)));
    }

    @Override
    public void setRemainingEngines(Collection<EngineConfiguration> remaining) {

        // Copies the collection so later changes by the caller do not alter the residual list.
        _remaining_engines = new ArrayList<EngineConfiguration>(remaining);
        for (EngineConfiguration ec : _remaining_engines) {
            // Leftover engines that are already enabled stay in use without any rule, so they
            // count toward the total.
            if (ec.isEnabled()) {
                ++_existing_engines_enabled;
            }
            if (ec instanceof LocalEngineConfiguration) {
                _local_engine_state = ec.isEnabled();
            }
        }
    }

    public List<EngineConfiguration> getResidualEngines() {

        // Still null when no run has reached setRemainingEngines.
        if (_remaining_engines == null) {
            throw new IllegalStateException("simulation incomplete");
        }
        return Collections.unmodifiableList(_remaining_engines);
    }

    public int getTotalEngines() {

        // For example, 2 enabled existing engines plus 3 launched cloud engines give 5.
        return _existing_engines_enabled + _cloud_engines_launched;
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
        // The account map is loaded once, on the first lookup, and then reused.
        if (_cloud_account_map == null) {
            _cloud_account_map = CloudAccountConfigurationMap.loadConfiguredAccounts();
        }
        return _cloud_account_map;
    }

    @Override
    public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration config) {

        EngineAssignmentRuleResult result = super.configure(config);
        // When the rules leave zero engines, the local engine is marked enabled and added, so the
        // count becomes 1 and the local state becomes true.
        if (getTotalEngines() == 0) {
            setConfigurationState(LocalEngineConfiguration.INSTANCE, true);
            result.add(LocalEngineConfiguration.INSTANCE);
        }
        return result;
    }

    private int _existing_engines_enabled;
    private int _cloud_engines_launched;
    private List<EngineConfiguration> _remaining_engines;
    private boolean _local_engine_state;
    private boolean _is_further_config_required = false;
    private CloudAccountConfigurationMap _cloud_account_map = null;

}
