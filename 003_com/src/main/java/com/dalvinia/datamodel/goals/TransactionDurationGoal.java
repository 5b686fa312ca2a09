/*
 * Checks an HTTP transaction's measured duration against a millisecond limit. Over the limit, it
 * returns a localized failure with the actual time, the limit and the overage in seconds;
 * otherwise it returns null.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * PerformanceGoal that imposes a maximum limit on the duration of an HttpTransaction
 **/
public class TransactionDurationGoal
	extends DurationGoal
	implements PerformanceGoal<HttpTransaction>
{
	public static int LAST_ENTERED = -1;

	public TransactionDurationGoal(int max_duration_ms)
	{
		super(max_duration_ms);
	}

	public PerformanceGoalFailure evaluate(HttpTransaction txn) throws IllegalArgumentException
	{
		// A duration equal to the limit passes. With a 1000 ms limit, a 1200 ms transaction fails
		// with a 200 ms overage.
		if (txn.getMetrics().getDuration() > getMaxDuration())
		{
			PerformanceGoalFailure failure =
				new PerformanceGoalFailure(TextFactory.getText("TransactionDurationGoal.failure",
					NumberUtil.formatDurationMillisAsSeconds(txn.getMetrics().getDuration()),
					NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()),
					NumberUtil.formatDurationMillisAsSeconds((txn.getMetrics().getDuration() - getMaxDuration()))));
			return failure;
		}
		return null;
	}

	public String getDescription()
	{
		// The description shows the raw millisecond limit followed by the localized abbreviation.
		return TextFactory.getText("Transaction_Duration") + " <= " + getMaxDuration() +
			TextFactory.getText("milliseconds.abbr");
	}

	static final long serialVersionUID = -5557471148748507221L;
}
