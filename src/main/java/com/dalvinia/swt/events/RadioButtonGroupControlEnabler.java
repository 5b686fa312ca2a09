package com.dalvinia.swt.events;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * RadioButtonGroupControlEnabler provides visual state-control when dealing
 * with a series of associated radio buttons. The associated control is enabled
 * once a button fires a selection event, and the listener then removes itself
 * from that button.
 */
public class RadioButtonGroupControlEnabler implements SelectionListener {

    private final Control _control;
    
    /**
     * Initializes instance to update the enable state of the provided control.
     * @param control Control which must be enabled while a button in the associated
     * radio-button group is selected.
     */
    public RadioButtonGroupControlEnabler(final Control control) {
	Assert.isNotNull(control);
	_control = control;
    }
    
    public void widgetDefaultSelected(final SelectionEvent ignored) {
	// Default selection is handled like a normal selection.
	widgetSelected(ignored);
    }

    public void widgetSelected(final SelectionEvent e) {
	// The control is never disabled again here; enabling is one-way.
	_control.setEnabled(true);
	/* Stop generating events, we are no longer needed/valuable */
	if (e.widget instanceof Button) ((Button) e.widget).removeSelectionListener(this);
    }
    
    /**
     * prepareControl disables the desired control until a button within an
     * associated radio button group is selected.
     * @param control Control to be enabled when an event fires from a member of the
     * associated radio button group.
     * @return Listener you can use to attach each radio button to the desired
     * collection of enabled state listeners.
     */
    public static RadioButtonGroupControlEnabler prepareControl(final Control control) {
	/* Don't enable the control until a radio-button updates. */
	control.setEnabled(false);

	// The caller must add the returned listener to every radio button in the group, or the control
	// stays disabled.
	return new RadioButtonGroupControlEnabler(control);
    }

}
