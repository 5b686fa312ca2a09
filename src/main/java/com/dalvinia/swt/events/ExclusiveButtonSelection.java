package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/**
 * ExclusiveButtonSelection ensures two check-boxes remain mutually exclusive.
 * That is, clicking one button will de-select the other.
 */
public class ExclusiveButtonSelection extends SelectionAdapter {
    private final Button _deselect;
    private final boolean _refire;

    /**
     * Initializes instance to deselect the specified button.
     * @param deselect Button that should be deselected
     * @param refire If <code>true</code>, fire a selection event on the
     * deselected button.
     */
    public ExclusiveButtonSelection(final Button deselect, final boolean refire) { _deselect = deselect; _refire = refire; }
    
    public void widgetSelected(final SelectionEvent e) {
	/* Only act when both buttons are selected */
	if (_deselect.getSelection() && ((Button) e.widget).getSelection()) {
	    // SWT does not fire a selection event for setSelection, so listeners on the deselected
	    // button see the change only when refire is set.
	    _deselect.setSelection(false);
	    if (_refire) {
		final Event upd = new Event();
		upd.type = SWT.Selection;
		upd.widget = _deselect;
		_deselect.notifyListeners(upd.type, upd);
	    }
	}
    }

    /**
     * Make the specified buttons mutually exclusive.
     * @param d0 One possible button selection for a controlling panel
     * @param d1 Alternate button selection for a controlling panel, deselecting
     * the first option
     * @param refire If <code>true</code>, fire a selection event on the
     * deselected button.
     */
    public static void makeExclusive(final Button d0, final Button d1, final boolean refire) {
	// Each button gets its own listener that deselects the other, so either click enforces
	// exclusion.
	d0.addSelectionListener(new ExclusiveButtonSelection(d1, refire));
	d1.addSelectionListener(new ExclusiveButtonSelection(d0, refire));
    }
}
