package com.dalvinia.swt.events;

import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * SectionLayoutCollapser collapses the size of an ExpandableComposite while
 * it is un-expanded. It is intended for use with GridLayout.
 */
public class SectionLayoutCollapser extends ExpansionAdapter {

    protected SectionLayoutCollapser() {}

    public void expansionStateChanging(final ExpansionEvent e) {
	// This assumes GridData layout data; any other type throws ClassCastException.
	resetLayoutData(e, (GridData) ((ExpandableComposite) e.getSource()).getLayoutData());
    }

    /**
     * Protected method for overriding collapsed layout behavior prior to the
     * final relayout. New invocations simply need to update the provided GridData
     * object appropriately.
     * @param e ExpansionEvent that triggered this change
     * @param data GridData for the changing composite
     */
    protected void resetLayoutData(final ExpansionEvent e, final GridData data) {
	/* Section grabs excess vertical space only while expanded. */
	data.grabExcessVerticalSpace = e.getState();
    }

    /**
     * A single stateless instance can be shared across sections.
     */
    public static final SectionLayoutCollapser INSTANCE = new SectionLayoutCollapser();
}
