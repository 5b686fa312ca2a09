package com.dalvinia.swt.events;

import com.dalvinia.swt.ToggleLayout;
import com.dalvinia.swt.ToggleLayoutData;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * ToggleControlSynchronizer updates attachment state between a control
 * and the management Button. It is responsible for making the control the
 * top control of a ToggleLayout whenever it receives an event.
 */
public class ToggleControlSynchronizer implements Listener {
    private final ToggleLayout _layout;
    private final Control _attachment;

    public ToggleControlSynchronizer(final ToggleLayout layout, final Control control) {
	// The layout must be non-null; the control is not checked.
	Assert.isNotNull(layout);
	_layout = layout;
	_attachment = control;
    }
    
    /**
     * The button's selection state is not consulted; every event received reveals the attachment.
     */
    public void handleEvent(final Event e) { _layout.setTopControl(_attachment); }

    /**
     * Create a coupling between the specified button and a control. The control
     * receives ToggleLayoutData referring to the button, and when the button is
     * selected, the ToggleLayout will be instructed to reveal the control.
     * @param ctrl Button updating the ToggleLayout object when a selection
     * 	event is received.
     * @param layout ToggleLayout instance that will be configured to reveal
     * 	the designated control upon activation.
     * @param control Control to be revealed by ToggleLayout.
     * @param zIndex index passed to the control's ToggleLayoutData
     */
    public static void bind(final Button ctrl, final ToggleLayout layout, final Control control, final int zIndex) {
	/* Wire in the state for this control */
	final ToggleLayoutData data = new ToggleLayoutData(ctrl, zIndex);
	// This replaces any layout data the control already had.
	control.setLayoutData(data);
	// Only selection events are registered.
	ctrl.addListener(SWT.Selection, new ToggleControlSynchronizer(layout, control));
    }
}
