/*
 * Gathers manual rules, cloud rules and two flags, then builds a configuration whose rules always
 * come in the same order: manual, cloud, an optional local rule, and one final rule. The order
 * matters because the configuration runs its rules in sequence over a shared list. Earlier rules
 * claim their engines, and the final rule sees only the leftovers.
 */
package com.aldelix.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;

public class EngineAssignmentConfigurationBuilder {

    public void addRule(ManualEngineRule rule) {
        if (rule == null) {
            throw new NullPointerException("rule");
        }
        _manual_rules.add(rule);
    }

    public void addRule(CloudEngineAssignmentRule rule) {
        if (rule == null) {
            throw new NullPointerException("rule");
        }
        _cloud_rules.add(rule);
    }

    public void setLocalEngineEnabled(boolean enablelocal) {
        // Any call, true or false, adds a local rule; with no call, none is added.
        _enable_local = enablelocal;
    }

    public void setDisableOtherEngines(boolean disableothers) {
        _disable_others = disableothers;
    }

    public EngineAssignmentConfiguration build() {
        // The extra two slots hold the optional local rule and the closing rule.
        List<EngineAssignmentRule> rules = new ArrayList<EngineAssignmentRule>(_manual_rules.size() + _cloud_rules.size() + 2);
        rules.addAll(_manual_rules);
        rules.addAll(_cloud_rules);
        if (_enable_local != null) {
            rules.add(new LocalEngineAssignmentRule(_enable_local.booleanValue()));
        }
        // Exactly one of the two closing rules is always appended last.
        if (_disable_others) {
            rules.add(DisableAllRule.INSTANCE);
        } else {
            rules.add(DisableCloudEnginesRule.INSTANCE);
        }
        return new EngineAssignmentConfiguration(rules);
    }

    private final List<ManualEngineRule> _manual_rules = new ArrayList<ManualEngineRule>();
    private final List<CloudEngineAssignmentRule> _cloud_rules = new ArrayList<CloudEngineAssignmentRule>();
    private Boolean _enable_local = null;
    private boolean _disable_others;
}
