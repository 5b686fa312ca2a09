package com.dalvinia.swt.events;

import java.util.List;

import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * RecursiveControlEnableSynchronizer synchronizes the enable state of a control
 * and its children with a controlling {@link org.eclipse.swt.widgets.Button Button},
 * using a {@link ControlEnableState} to disable and later restore them.
 */
public class RecursiveControlEnableSynchronizer extends SelectionAdapter {
    private final Control _ctrl;
    private final boolean _oppose;
    /**
     * Non-null only while this instance holds the target disabled; it records the prior enable
     * states that restore() puts back.
     */
    private ControlEnableState _state;
    private final List<Control> _exceptions;

    private RecursiveControlEnableSynchronizer(final Control ctrl, final boolean oppose, final List<Control> exceptions) {
	_ctrl = ctrl;
	_oppose = oppose;
	_exceptions = exceptions;
    }

    /**
     * Callback receives notification of a change in target button state and
     * reflect the change in the target control enable state.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) { updateState((Button) e.widget); }

    private void updateState(final Button button) {
	final boolean common = button.getSelection();
	// XOR with _oppose inverts the mapping, so a selected button disables the target when oppose
	// is set.
	setEnabled(common ^ _oppose);
    }

    private void setEnabled(final boolean value) {
	if (value) {
	    // Restoring happens only if this instance did the disabling, so repeated enable calls do
	    // nothing.
	    if (_state != null) {
		_state.restore();
		_state = null;
	    }
	} else if (_state == null) {
	    // Controls in _exceptions are left unchanged by the disable.
	    _state = ControlEnableState.disable(_ctrl, _exceptions);
	}
    }
    
    private static void configure(final Button ctrl,
				  final Control control,
				  final List<Control> exceptions,
				  final boolean oppose) {
	final RecursiveControlEnableSynchronizer sync = new RecursiveControlEnableSynchronizer(control, oppose, exceptions);
	// The listener is added before the initial update, so the target follows the button from then
	// on.
	ctrl.addSelectionListener(sync);

	/* Apply the button's current selection to the target before we return. */
	sync.updateState(ctrl);
    }

    /**
     * Synchronize the 'enabled' state of one or more controls with a push-button.
     * That is, if the button is pressed, the control becomes enabled (if it wasn't
     * previously).
     * @param ctrl The Button which will act as the enabler for 'control'
     * @param control Control which will be enabled when 'ctrl' is set
     * @param exceptions List of exception controls; these specific controls will
     * never be disabled, regardless of the state of their parent (e.g., scroll-pane
     * or composite).
     */
    public static void synchronize(final Button ctrl, final Control control, final List<Control> exceptions) {
	configure(ctrl, control, exceptions, false);
    }
    
    /**
     * Oppose the 'enabled' state of one or more controls with a push-button.
     * That is, if the button is pressed, the control becomes disabled (if also
     * previously enabled).
     * @param ctrl The Button which will act as the enabler for 'control'
     * @param control Control which will become disabled when 'ctrl' is set
     * @param exceptions List of exception controls; these specific controls will
     * never be disabled, regardless of the state of their parent (e.g., scroll-pane
     * or composite).
     */
    public static void oppose(final Button ctrl, final Control control, final List<Control> exceptions) {
	configure(ctrl, control, exceptions, true);
    }
}
