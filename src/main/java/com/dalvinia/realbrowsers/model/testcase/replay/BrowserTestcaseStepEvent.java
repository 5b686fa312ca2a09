/*
 * Base for events tied to one step: every instance registers under the global StepEvent type,
 * keeps the specific kind in _event_type, and stores only the step's StepID, not the step itself.
 * Its message key is built from that kind's name.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;

public class BrowserTestcaseStepEvent extends BrowserTestcaseEvent {
	public BrowserTestcaseStepEvent(BrowserTestcaseStepEventType type, Step step) {
		super(BrowserTestcaseEventType.StepEvent);
		_event_type = type;
		_step_id = step.toStepID();
	}
	public StepID getStepId() { return _step_id; }
	private BrowserTestcaseStepEventType _event_type;
	private final StepID _step_id;

	@Override
	protected String getBaseMessage() {
		return TextFactory.getText("BrowserTestcaseStepEvent."+_event_type.name());
	}
	private static final long serialVersionUID = 8324722411717022982L;

}
