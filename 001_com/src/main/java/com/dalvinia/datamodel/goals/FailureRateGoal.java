/*
 * Performance goal holding a maximum failure rate, shown as a percentage in its description. The
 * static find returns the first FailureRateGoal in a goal list, or null when the list is null or
 * holds none.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.List;

public class FailureRateGoal implements PerformanceGoal<PerformanceGoalTarget>, Serializable {

	public FailureRateGoal(float max_rate) {
		_max_rate = max_rate;
	}

	public float getMaxRate() {
		return _max_rate;
	}

	private float _max_rate;

	@Override
	public PerformanceGoalFailure evaluate(PerformanceGoalTarget target) throws IllegalArgumentException {
		// The failure rate is not evaluated; never reports a failure.
		return null;
	}

	@Override
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextFactory.getText("Failure_Rate"));
		sb.append(" <= ");
		// The float is appended in its default text form. Example: 5 gives "<= 5.0" followed by
		// the percent sign text.
		sb.append(_max_rate);
		sb.append(TextFactory.getText("percent_sign"));
		return sb.toString();
	}

	public boolean isNoOp() {
		return false;
	}

	public static FailureRateGoal find(List<PerformanceGoal> goals) {
		if (goals == null) {
			return null;
		}
		for (PerformanceGoal goal : goals) {
			// A NoFailureRateGoal also matches here, since it extends this class.
			if (goal instanceof FailureRateGoal) {
				return (FailureRateGoal) goal;
			}
		}
		return null;
	}

	public static float LAST_ENTERED = -1;
	static final long serialVersionUID = 9107313067617488691L;
}
