/*
 * A transaction-duration goal whose evaluate always returns null, so no transaction ever fails.
 * The limit passed to the superclass is 0.
 */
package com.dalvinia.datamodel.goals;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A TransactionDurationGoal that imposes no limit at all.
 **/
public class NoTransactionDurationGoal extends TransactionDurationGoal
{


	public NoTransactionDurationGoal()
	{
		super(0);
	}

	public PerformanceGoalFailure evaluate(HttpTransaction txn) throws IllegalArgumentException
	{
		return null;
	}

	static final long serialVersionUID = -8748839042258192634L;
}
