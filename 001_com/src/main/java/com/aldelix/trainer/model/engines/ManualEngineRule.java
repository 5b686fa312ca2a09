/*
 * Rule for a single remote engine address. It looks through the shared configurations for a remote
 * configuration whose address HostnameTester matches. On the first match it sets that
 * configuration's state through the proxy and removes it, so later rules leave it alone. With no
 * match and the rule enabling, it creates a new remote configuration and asks the proxy to enable
 * it. The result lists the configuration only when the rule enables it.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.HostnameTester;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.dalvinia.net.hostname.HostPort;

import java.util.Collection;
import java.util.Iterator;

public class ManualEngineRule implements EngineAssignmentRule {

    /**
     *
     * @param address The hostname or IP.
     * @param state "True" indicates that the engine should be enabled.
     * "False" indicates that the engine should be disabled.
     */
    public ManualEngineRule(HostPort address, boolean state) {
        if (address == null) {
            // Fails at construction, so applyConfiguration and toString can use the address
            // without checks.
            throw new NullPointerException("address");
        }
        _address = address;
        _state = state;
    }

    @Override
    public EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy) {

        EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();

        HostnameTester tester = new HostnameTester(_address);

        // If there is a preexisting manual engine configured at this address, keep it.

        for (Iterator<? extends EngineConfiguration> it = existing_configurations.iterator(); it.hasNext();) {
            EngineConfiguration ec = it.next();
            // Only remote configurations can match an address; all others are left for later
            // rules.
            if (!(ec instanceof RemoteEngineConfiguration)) {
                continue;
            }
            RemoteEngineConfiguration config = (RemoteEngineConfiguration) ec;
            if (tester.hasMatch(config.getAddress())) {
                proxy.setConfigurationState(config, _state);
                // Removal has to go through the iterator while looping, and the caller's
                // collection must support removal.
                it.remove();
                // Stops at the first match. A matching engine that is being disabled yields an
                // empty result.
                return _state ? result.add(config) : result;
            }
        }

        // Otherwise create the engine and enable it. Then keep it.

        if (_state) {
            // Reached only when nothing matched. A disabling rule then requests nothing and
            // returns empty.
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

    @Override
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
