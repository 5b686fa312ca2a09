package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * SingleChangeControlVisibilitySynchronizer listens for a single event and
 * then sets the visibility of a control.
 */
public class SingleChangeControlVisibilitySynchronizer implements Listener {
    private Control _control;
    private boolean _visibility_change;

    /**
     * SingleChangeControlVisibilitySynchronizer initializes itself to update
     * an attachment point (the "control").
     * @param control Control to be updated on first event
     * @param initial Desired visibility change. The control is set to this state
     * on the first event.
     */
    public SingleChangeControlVisibilitySynchronizer(final Control control, final boolean initial) {
	_control = control;
	_visibility_change = initial;
    }
    
    public void handleEvent(final Event ignored) {
	// With no control set, the event is skipped and the listener stays attached, so the first
	// event after setControl applies.
	if (_control == null) return;

	_control.setVisible(_visibility_change);

	/* All done with this widget */
	ignored.widget.removeListener(ignored.type, this);
    }

    public void setControl(final Control ctrl) {
	_control = ctrl;
    }
}
