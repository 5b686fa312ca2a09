/*
 * Names the user distribution algorithms, builds the matching IUserDistributor for each, and
 * stores the selected one by name in SystemProperties.
 */
package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.ParametricUserDistributor;

/** Enumeration of user distribution algorithms.
 */
public enum UserDistributors
	{
	PROPORTIONAL_TO_CAPACITY,
	EQUAL_DISTRIBUTION_UNSAFE,	// we should probably hide the unsafe/safe versions of these.
	EQUAL_DISTRIBUTION_SAFE;

	public IUserDistributor toUserDistributor()
		{
		switch (this)
			{
			case PROPORTIONAL_TO_CAPACITY:
				return new LoadBalancedUserDistributor();
			case EQUAL_DISTRIBUTION_UNSAFE:
				return new ParametricUserDistributor(UtilizationTests.unsafeEvenDistribution());
			case EQUAL_DISTRIBUTION_SAFE:
				// The safe variant wraps the same even-distribution test with an engine capacity
				// check.
				return new ParametricUserDistributor(UtilizationTests.safeEvenDistribution());
			}
		throw new IllegalStateException("EngienUserDistributionAlgorithm - wasn't a member of my own enum.");
		}

	public static UserDistributors getCurrentUserDistributor()
		{
		// Any failure, such as an unknown or null stored name, falls back to
		// EQUAL_DISTRIBUTION_SAFE.
		try { return valueOf(SystemProperties.getInstance().getUserDistributorName()); }
		catch (Exception e) { return EQUAL_DISTRIBUTION_SAFE; } // default value
		}
	public static void setCurrentUserDistributor(UserDistributors distributor)
		{
		// Stores the constant's name, which valueOf in getCurrentUserDistributor reads back.
		SystemProperties.getInstance().setUserDistributorName(distributor.toString());
		}
	}
