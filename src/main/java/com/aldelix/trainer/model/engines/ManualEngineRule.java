/*
 * Rule that sets the state of one remote engine identified by host and port. It scans existing
 * configurations for the first remote engine that HostnameTester matches, applies the rule's state
 * through the proxy and removes that engine from the shared list. The engine is returned as a
 * result only when the rule enables it. If nothing matches and the rule enables, it creates a new
 * remote configuration for the address and reports it to the proxy as new.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.HostnameTester;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.dalvinia.net.hostname.HostPort;

import java.util.Collection;
import java.util.Iterator;

/**
 * Enable or disable a statically-configured remote engine.
 */
public class ManualEngineRule implements EngineAssignmentRule {
    public ManualEngineRule(HostPort address, boolean state) {
        if (address == null) {
            throw new NullPointerException("address");
        }
        _address = address;
        _state = state;
    }

    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy) {
        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
        HostnameTester tester = new HostnameTester(_address);
        // set state for existing engines
        for (Iterator<? extends EngineConfiguration> it = existing_configurations.iterator(); it.hasNext();) {
            EngineConfiguration ec = it.next();
            if (!(ec instanceof RemoteEngineConfiguration)) {
                continue;
            }
            RemoteEngineConfiguration config = (RemoteEngineConfiguration) ec;
            // Only the first match is consumed; any further matching remote engines stay in the
            // list for later rules or the residual set.
            if (tester.hasMatch(config.getAddress())) {
                proxy.setConfigurationState(config, _state);
                it.remove();
                // only the first matching engine is configured
                return (_state) ? result.add(config) : result;
            }
        }

        // create a new engine if none are found
        if (_state) {
            // A disabling rule with no match does nothing. The new configuration goes to
            // enableNewConfiguration rather than setConfigurationState.
            RemoteEngineConfiguration config = new RemoteEngineConfiguration(_address, false);
            proxy.enableNewConfiguration(config);
            result.add(config);
        }

        return result;
    }

    public HostPort getAddress() {
        return _address;
    }

    public boolean getEnabled() {
        return _state;
    }
    
    public String toString() {
        if (_state) {
            return "If possible, use the load engine at " + _address.toString();
        } else {
            return "If possible, do not use the load engine at " + _address.toString();
        }
    }
    
    private final HostPort _address;
    private final boolean _state;

    private static final long serialVersionUID = 2L;
}
