package com.aldelix.trainer.server.distributions;

/** A datatype that stores the result of a user distribution algorithm.
 *  This is a map of the new users to add, with special cases for users
 *  that cannot be distributed (e.g. all engines are full).
 */
public class		UserDistributionResult
	{
	/**
	 * Holds only the newly added users per cell. Users that could not be placed are counted
	 * separately.
	 */
	public final UserDistributionMap _users_to_add;
	public final int _unaccounted_users;

	public 			UserDistributionResult(
						UserDistributionMap num_users,
						int unaccounted_users)
		{
		this._users_to_add       = num_users;
		this._unaccounted_users  = unaccounted_users;
		}

	}
