/*
 * Holds an ordered list of engine assignment rules and runs them against a fresh, removable copy
 * of the configurations that EngineConfigurationManager currently reports. run hands the same list
 * and proxy to each rule in turn, so a configuration that one rule removes is never seen by the
 * rules after it. Whatever no rule removed is passed once to proxy.setRemainingEngines. The result
 * of run can then be checked by validate, which accepts it when more than 90% of the returned
 * configurations are enabled.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class EngineAssignmentConfiguration implements Serializable {

    public EngineAssignmentConfiguration(List<EngineAssignmentRule> rules) {

        _rules = rules;
    }

    public List<EngineAssignmentRule> getRules() {

        return Collections.unmodifiableList(_rules);
    }

    EngineAssignmentRuleResult run(EngineConfigurationRequestProxy proxy) {

        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
        // Rules remove the configurations they claim, so they need a list that supports removal,
        // built anew for each run.
        List<EngineConfiguration> configs = createModifiableConfigurationList();
        for (EngineAssignmentRule rule : _rules) {
            result.add(rule.applyConfiguration(configs, proxy));
        }
        // Runs only after every rule, so the proxy sees exactly the configurations that no rule
        // claimed.
        proxy.setRemainingEngines(configs);
        return result;
    }

    public boolean validate(EngineAssignmentRuleResult engine_assignment_result) {

        try {
            double total = 0, connected = 0;
            // get() blocks until every rule's future has completed; if any of them failed, the
            // ExecutionException branch makes the result invalid.
            for (EngineConfigurationResult item : engine_assignment_result.getAllConfigurations().get()) {
                // Entries without a configuration, such as message-only results, are left out of
                // both counts.
                if (item.getEngineConfiguration() == null) {
                    continue;
                }
                ++total;
                if (item.getEngineConfiguration().isEnabled()) {
                    ++connected;
                }
            }
            // An empty result is accepted. With 10 configurations and 9 enabled, 9.0 / 10.0 is
            // exactly 0.90, which is not greater, so validation fails; 10 of 10 passes.
            return total <= 0 || connected / total > 0.90;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking get() cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    private List<EngineConfiguration> createModifiableConfigurationList() {

        EngineConfiguration[] configs = EngineConfigurationManager.INSTANCE.getConfigurations();
        LinkedList<EngineConfiguration> ll = new LinkedList<EngineConfiguration>();
        Collections.addAll(ll, configs);
        return ll;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (EngineAssignmentRule rule : _rules) {
            result.append(rule.toString());
            result.append("\n");
        }
        // trim drops the newline after the last rule; an empty rule list yields an empty string.
        return result.toString().trim();
    }

    private final List<EngineAssignmentRule> _rules;

    private static final long serialVersionUID = 1L;
}
