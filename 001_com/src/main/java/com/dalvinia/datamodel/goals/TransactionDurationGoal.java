/*
 * Duration goal for one HTTP transaction, checked against the duration in the transaction's
 * metrics, in milliseconds.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class TransactionDurationGoal extends DurationGoal implements PerformanceGoal<HttpTransaction> {

	public TransactionDurationGoal(int max_duration_ms) {
		super(max_duration_ms);
	}

	public PerformanceGoalFailure evaluate(HttpTransaction txn) throws IllegalArgumentException {
		// Strictly greater: a transaction at the limit passes. Example: 1200 against 1000 fails
		// with an excess of 200, shown in seconds.
		if (txn.getMetrics().getDuration() > getMaxDuration()) {
			return new PerformanceGoalFailure(TextFactory.getText("TransactionDurationGoal.failure",
					new Object[] { NumberUtil.formatDurationMillisAsSeconds(txn.getMetrics().getDuration()),
							NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()),
							NumberUtil.formatDurationMillisAsSeconds(txn.getMetrics().getDuration() - getMaxDuration()) }));
		}
		return null;
	}

	@Override
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextFactory.getText("Transaction_Duration"));
		sb.append(" <= ");
		// Appends the raw millisecond integer. Example: "<= 1000" followed by the millisecond
		// abbreviation.
		sb.append(getMaxDuration());
		sb.append(TextFactory.getText("milliseconds.abbr"));
		return sb.toString();
	}

	public static int LAST_ENTERED = -1;
	static final long serialVersionUID = -5557471148748507221L;
}
