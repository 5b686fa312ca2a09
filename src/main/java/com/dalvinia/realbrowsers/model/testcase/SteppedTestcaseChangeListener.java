package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

/**
 * Hears the edits made to a stepped testcase.
 */
public interface SteppedTestcaseChangeListener
{
	/**
	 * @param change the modification that was applied to the root step
	 */
	public void stepsEdited(Modification<Step> change);

	/**
	 * The given steps should be shown to the user, e.g. a step just recorded.
	 */
	public void bringUserAttentionToSteps(Set<Step> steps);
}
