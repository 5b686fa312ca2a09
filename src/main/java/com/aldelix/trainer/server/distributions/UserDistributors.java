/*
 * Names the available user distribution strategies and turns each one into a distributor object,
 * with a new instance made on every call. The chosen strategy is persisted by its constant name in
 * the system properties; reading it back falls back to EQUAL_DISTRIBUTION_SAFE if the stored name
 * is missing, unknown or the lookup throws for any other reason.
 */
package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.ParametricUserDistributor;

public enum UserDistributors {
	PROPORTIONAL_TO_CAPACITY,
	EQUAL_DISTRIBUTION_UNSAFE,
	EQUAL_DISTRIBUTION_SAFE;
	
	public IUserDistributor toUserDistributor() {
		switch (this) {
		case PROPORTIONAL_TO_CAPACITY:
			return new LoadBalancedUserDistributor();
		case EQUAL_DISTRIBUTION_UNSAFE:
			return new ParametricUserDistributor(UtilizationTests.unsafeEvenDistribution());
		case EQUAL_DISTRIBUTION_SAFE:
			return new ParametricUserDistributor(UtilizationTests.safeEvenDistribution());
		default:
			throw new IllegalStateException("EngienUserDistributionAlgorithm - wasn't a member of my own enum.");
		}
	}
	
	public static UserDistributors getCurrentUserDistributor() {
		try {
			return UserDistributors.valueOf(SystemProperties.getInstance().getUserDistributorName());	
		} catch (Exception e) {
			return EQUAL_DISTRIBUTION_SAFE;
		}
	}
	
	public static void setCurrentUserDistributor(UserDistributors distributor) {
		SystemProperties.getInstance().setUserDistributorName(distributor.toString());
	}
}
