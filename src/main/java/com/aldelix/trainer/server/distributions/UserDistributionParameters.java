package com.aldelix.trainer.server.distributions;

/** A datatype that stores the parameters to be sent to a user distributor
 *  implementing class, including the current user distribution and the number
 *  of users to add to it.
 */
public class 		UserDistributionParameters
	{
	/**
	 * This is the distribution already running, plus how many more users the distributor should
	 * place on it.
	 */
	public final LiveUserDistributionMap _existing_distribution;
	public final int _users_to_add;

	public 			UserDistributionParameters(
						LiveUserDistributionMap existing_distribution,
						int users_to_add)
		{
		this._existing_distribution = existing_distribution;
		this._users_to_add = users_to_add;
		}

	}
