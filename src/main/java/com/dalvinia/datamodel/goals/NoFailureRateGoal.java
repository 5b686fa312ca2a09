/*
 * Failure rate goal that means no goal: a zero rate, with isNoOp returning true.
 */
package com.dalvinia.datamodel.goals;

public class NoFailureRateGoal extends FailureRateGoal {
	public NoFailureRateGoal() {
		super(0.0f);
	}

	public boolean isNoOp() {
		return true;
	}
}
