package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * ScrollBarSynchronizer listens for changes in one ScrollBar object control
 * and updates the selection of another.
 */
public class ScrollBarSynchronizer implements Listener {
    private final ScrollBar _target;

    private ScrollBarSynchronizer(final ScrollBar other) {
	if (other == null) throw new NullPointerException("scrollbar");
	_target = other;
    }
    
    public void handleEvent(final Event e) {
	final ScrollBar control = (ScrollBar) e.widget;
	final int mincontrol = control.getMinimum();
	// This maps the selection to a fraction of the range. For example, min 0, max 200 and
	// selection 50 give 0.25. If max equals min, 0.0/0 gives NaN, which Math.round turns into 0.
	final double relativeselection = (double) (control.getSelection() - mincontrol) / (control.getMaximum() - mincontrol);
	final int mintarget = _target.getMinimum();
	// Continuing the example, a target with min 10 and max 110 gets 10 + round(0.25 * 100) = 35.
	final int targetselection = mintarget + (int) Math.round(relativeselection * (_target.getMaximum() - mintarget));
	// setSelection fires no selection event in SWT, so the reverse listener is not triggered and
	// no feedback loop forms.
	_target.setSelection(targetselection);
    }

    /**
     * Synchronize the activity on two resources with scrollable content.<p>TODO: Undo
     * registrations if either control is disposed.
     * @param first One resource set to update
     * @param second Another
     */
    public static void synchronize(final Scrollable first, final Scrollable second) {
	final ScrollBar c0h = first.getHorizontalBar();
	final ScrollBar c1h = second.getHorizontalBar();
	// Bars are paired only when both scrollables have one in that direction.
	if (c0h != null && c1h != null) synchronize(c0h, c1h);

	final ScrollBar c0v = first.getVerticalBar();
	final ScrollBar c1v = second.getVerticalBar();
	if (c0v != null && c1v != null) synchronize(c0v, c1v);
    }
    
    public static void synchronize(final ScrollBar c0, final ScrollBar c1) {
	// One listener is added in each direction, so either bar drives the other.
	c0.addListener(SWT.Selection, new ScrollBarSynchronizer(c1));
	c1.addListener(SWT.Selection, new ScrollBarSynchronizer(c0));
    }
}
