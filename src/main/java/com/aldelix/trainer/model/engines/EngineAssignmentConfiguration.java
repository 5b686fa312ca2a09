package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Use a list containing multiple rules that define the desired machines for load generation.
 * (These should be mutually exclusive, but the system obeys the order of the rules along with the
 * engine configuration order within those rules.)
 */
public class EngineAssignmentConfiguration implements Serializable {
    /**
     * The list is kept as given. getRules wraps it read-only, but changes the caller makes to the
     * list still show.
     */
    public EngineAssignmentConfiguration(List<EngineAssignmentRule> rules) {
        _rules = rules;
    }

    public List<EngineAssignmentRule> getRules() {
        return Collections.unmodifiableList(_rules);
    }

    /**
     * Rules run in list order over one shared list. Each rule removes the configurations it
     * claims, so an earlier rule wins any engine two rules match. Whatever no rule claimed goes to
     * proxy.setRemainingEngines.
     */
    EngineAssignmentRuleResult run(EngineConfigurationRequestProxy proxy) {
        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
        List<EngineConfiguration> configs = createModifiableConfigurationList();
        for (EngineAssignmentRule rule : _rules) {
            result.add(rule.applyConfiguration(configs, proxy));
        }
        proxy.setRemainingEngines(configs);
        return result;
    }
    
    /**
     * Scan the selected engines, determine whether there still is
     * enough to make the load accurate enough to run the load test.
     * @param engine_assignment_result 
     * @return true if there are enough engines to run the load test
     */
    public boolean validate(EngineAssignmentRuleResult engine_assignment_result) {
        //ensure we don't run a load test if some engines cannot generate the appointed amount of load
        try {
            double total = 0.0;
            double connected = 0.0;
            // Blocks until every launch finishes. Any failed launch fails the combined future, so
            // validation returns false. Results with no engine configuration, such as message-only
            // entries, are not counted.
            for (EngineConfigurationResult item : engine_assignment_result.getAllConfigurations().get()) {
                if (item.getEngineConfiguration() == null) {
                    continue;
                }
                total += 1.0;
                if (item.getEngineConfiguration().isEnabled()) {
                    connected += 1.0;
                }
            }
            //Check if more than 90 percent of engines are connected, otherwise skip the load test generation
            if (total > 0 && (connected/total <= 0.9)) { 
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            return false;
        }
        return true;
    }

    private List<EngineConfiguration> createModifiableConfigurationList() {
        // Copied into a LinkedList so rules can remove entries through their iterators. The
        // manager's array is never modified.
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
        // Trimming drops the final newline. No rules gives an empty string.
        return result.toString().trim();
    }
    
    private final List<EngineAssignmentRule> _rules;
    private static final long serialVersionUID = 1L;

}
