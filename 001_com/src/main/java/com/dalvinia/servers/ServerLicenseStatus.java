/*
 * Classifies the license level a server's metrics need: BASIC when every metric is a
 * license-independent predefined counter, and ADVANCED otherwise. One overload checks metric
 * definitions and the other checks counter descriptors. Neither returns NONE or DEMO, and empty
 * input yields BASIC. Display text comes from a localized lookup.
 */
package com.dalvinia.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.util.Collection;

public enum ServerLicenseStatus {
	NONE,
	BASIC,
	DEMO,
	ADVANCED,
	;

	/**
	 * Looks up the text under "ServerLicenseStatus." plus the constant name, for example
	 * "ServerLicenseStatus.ADVANCED".
	 */
	public String toString() {
		return TextFactory.getText("ServerLicenseStatus." + name());
	}

	public static ServerLicenseStatus analyzeLicense(ServerMetricDefinition def) {
			// More definitions than license-independent counters means some must be advanced;
			// otherwise every definition has to be found among the license-independent counters.
	        ServerLicenseStatus status = ServerLicenseStatus.BASIC;
			if(def.getNumberDefinitions() > PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.size()) {
				status = ServerLicenseStatus.ADVANCED;
			} else {
                for(MetricDefinition md : def.getDefinitionList()) {
					boolean in = false;
					for(PredefinedCounterDescriptor pcd : PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS) {
						if(pcd.getMetricDefinition().equals(md)) {
							in = true;
							break;
						}
					}
					if(!in) {
						status = ServerLicenseStatus.ADVANCED;
						break;
					}
				}
			}
            return status;
    }
	/**
	 * A single counter outside the license-independent set is enough to make the result ADVANCED.
	 */
	public static ServerLicenseStatus analyzeLicense(Collection<CounterDescriptor> counters) {
			ServerLicenseStatus status = ServerLicenseStatus.BASIC;
			if(!PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.containsAll(counters)) {
				status = ServerLicenseStatus.ADVANCED;
			}
            return status;
    }
}
