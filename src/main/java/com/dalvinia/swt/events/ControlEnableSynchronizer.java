package com.dalvinia.swt.events;

import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ControlEnableSynchronizer provides one possible synchronization of target
 * visual components to a controlling {@link org.eclipse.swt.widgets.Button Button}.
 */
public class ControlEnableSynchronizer extends SelectionAdapter {
    private final Control _control;
    private final boolean _oppose;
    private final boolean _recursive;

    /**
     * ControlEnableSynchronizer initializes itself to synchronize the enabled
     * state of the target control with the local Button. It can initially
     * be set to either directly or inversely mirror Button state.
     * @param control Control which will be enabled according to the Button state
     * @param oppose Set to <code>true</code> to mirror an opposing state
     * @param recursive If <code>true</code>, update child controls.
     */
    protected ControlEnableSynchronizer(final Control control,
					final boolean oppose,
					final boolean recursive) {
	_control = control;
	_oppose = oppose;
	_recursive = recursive;
    }

    /**
     * Callback receives notification of a change in target button state and
     * reflect the change in the target control enable state.
     */
    @Override public void widgetSelected(final SelectionEvent e) {
	// XOR with _oppose inverts the mirror: a selected button with oppose set gives false and
	// disables the control.
	final boolean value = ((Button) e.widget).getSelection() ^ _oppose;
	// With recursive set, the children are updated through SwtUtils as well as the control.
	if (_recursive) SwtUtils.setEnabledRecursive(_control, value);
	else _control.setEnabled(value);
    }
    
    private static void configure(final Button ctrl,
				  final Control control,
				  final boolean oppose,
				  final boolean recursive) {
	// Only a listener is added, so the control keeps its current state until the button first
	// fires a selection event.
	ctrl.addSelectionListener(new ControlEnableSynchronizer(control, oppose, recursive));
    }

    /**
     * Synchronize the 'enabled' state of one or more controls with a push-button.
     * That is, if the button is pressed, the control becomes enabled (if it wasn't
     * previously).
     * @param ctrl The Button which will act as the enabler for 'control'
     * @param control Control which will be enabled when 'ctrl' is set
     * @param recursive If <code>true</code>, update all dependent controls also
     */
    public static void synchronize(final Button ctrl, final Control control, final boolean recursive) {
	configure(ctrl, control, false, recursive);
    }
    
    /**
     * Oppose the 'enabled' state of one or more controls with a push-button.
     * That is, if the button is pressed, the control becomes disabled (if also
     * previously enabled).
     * @param ctrl The Button which will act as the enabler for 'control'
     * @param control Control which will become disabled when 'ctrl' is set
     * @param recursive If <code>true</code>, update all dependent controls also
     */
    public static void oppose(final Button ctrl, final Control control, final boolean recursive) {
	configure(ctrl, control, true, recursive);
    }

    /**
     * Preserve the current state between 'dominant' and 'subordinate' controls.
     * @param dominant Controlling button
     * @param subordinate Control which will act to reflect the state of the dominant
     * @param recursive If <code>true</code>, update all dependent controls also
     */
    public static void preserve(final Button dominant, final Control subordinate, final boolean recursive) {
	// oppose is chosen to keep the current pairing. For example, a selected button with a disabled
	// control gives oppose true, so later toggles keep the two states opposite.
	configure(dominant, subordinate, dominant.getSelection() != subordinate.isEnabled(), recursive);
    }
}
