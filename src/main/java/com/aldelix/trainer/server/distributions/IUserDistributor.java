package com.aldelix.trainer.server.distributions;

/**
 * Decides how many virtual users of each testcase each engine runs.
 */
public interface IUserDistributor
{
	UserDistributionResult distributeUsers(UserDistributionParameters params);
}
