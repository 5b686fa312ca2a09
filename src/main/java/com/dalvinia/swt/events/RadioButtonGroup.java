package com.dalvinia.swt.events;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * RadioButtonGroup associates one or more buttons whose values must be
 * mutually exclusive. That is, when one button becomes selected, all other
 * selected buttons in the group are de-selected.
 */
public class RadioButtonGroup implements SelectionListener {
    public void addButton(final Button b) {
	_buttons.add(b);
	b.addSelectionListener(this);
    }

    public void widgetDefaultSelected(final SelectionEvent e) {}

    public void widgetSelected(final SelectionEvent e) {
	final Button ev = (Button) e.getSource();
	// Deselection events are ignored, so only a newly selected button clears the others.
	if (!ev.getSelection()) return;

	for (final Button b: _buttons) {
	    // setSelection fires no selection event in SWT, so clearing the other buttons does not
	    // re-enter this method.
	    if (b.getSelection() && b != ev) b.setSelection(false);
	}
    }

    /**
     * Buttons are held in the order they were added, and the group never removes them.
     */
    ArrayList<Button> _buttons = new ArrayList<Button>();
}
