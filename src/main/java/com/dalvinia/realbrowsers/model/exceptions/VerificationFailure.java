/*
 * A test case failure for a condition that did not hold, with the evaluation result's description
 * placed in the VerificationFailure.message text.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;

public class VerificationFailure extends TestcaseFailure {
	public VerificationFailure(ConditionEvaluationResult condition) {
		super(TextFactory.getText("VerificationFailure.message", condition.getDescription()));
	}

	private static final long serialVersionUID = 1604992232124757917L;
}
