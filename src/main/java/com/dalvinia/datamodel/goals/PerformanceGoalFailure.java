/*
 * Carries the text of one failed goal check; the goals in this package return it on failure and
 * null when the target passes.
 */
package com.dalvinia.datamodel.goals;

public class PerformanceGoalFailure {
	public PerformanceGoalFailure(String description) {
		_description = description;
	}

	public String getDescription() {
		return _description;
	}

	private String _description;
}
