/*
 * Transaction duration goal that means no goal: it has a zero limit, reports no failure for any
 * transaction, and says it is a no-op.
 */
package com.dalvinia.datamodel.goals;

import com.dalvinia.net.http.HttpTransaction;

public class NoTransactionDurationGoal extends TransactionDurationGoal {

	public NoTransactionDurationGoal() {
		// The zero only fills the base field; evaluate here never compares against it.
		super(0);
	}

	public PerformanceGoalFailure evaluate(HttpTransaction txn) throws IllegalArgumentException {
		return null;
	}

	public boolean isNoOp() {
		return true;
	}

	private static final long serialVersionUID = -8748839042258192634L;
}
