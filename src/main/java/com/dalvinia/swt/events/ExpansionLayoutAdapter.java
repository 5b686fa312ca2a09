package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;

/**
 * ExpansionLayoutAdapter provides a simple means of updating the layout of a
 * composite when expanding or collapsing an attached expandable section.
 */
public class ExpansionLayoutAdapter extends ExpansionAdapter {
    private final Composite _composite;

    public ExpansionLayoutAdapter(final Composite composite) { _composite = composite; }

    @Override
    public void expansionStateChanged(final ExpansionEvent e) {
	// layout(true) discards cached child sizes, so the section's new expanded or collapsed size is
	// measured.
	_composite.layout(true);
    }
}
