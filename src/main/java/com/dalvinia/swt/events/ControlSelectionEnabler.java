package com.dalvinia.swt.events;

import com.dalvinia.swt.table.TableManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Control;

/**
 * ControlSelectionEnabler provides a simple listener responsible for configuring
 * the enablement state of a control based on provided selection.
 */
public class ControlSelectionEnabler implements ISelectionChangedListener {
    private final Control _control;

    public ControlSelectionEnabler(final Control control) {
	// A null control is rejected here rather than on the first selection event.
	Assert.isNotNull(control);
	_control = control;
    }

    /**
     * @see ISelectionChangedListener#selectionChanged(SelectionChangedEvent)
     */
    public void selectionChanged(final SelectionChangedEvent event) {
	enableFor(event.getSelection());
    }

    /**
     * Protected callback invoked to determine whether the current state is
     * amenable toward enabling the target control. Defaults to simply check
     * if the current selection is empty or not (that is, the selection <b>is set</b>).
     * Alternatives may check other domain-specific criteria by overriding this
     * method. In any case, the return value will immediately configure the
     * enable state of the wrapped Control.
     * @param selection Current ISelection object provided by the selection provider
     * @return <code>true</code> if the target component should be enabled. A
     * <code>false</code> return value disables the control.
     * @see #enableFor(ISelection)
     */
    protected boolean isOperableSelection(final ISelection selection) {
	// Overrides can add domain checks; the result always overwrites the control's enabled state.
	return !selection.isEmpty();
    }

    /**
     * Invoke {@link #isOperableSelection(ISelection) isOperableSelection} for the provided
     * selection and configure the overall enabled state per the method response.
     */
    protected void enableFor(final ISelection selection) {
	// Any enabling done elsewhere is overwritten at the next selection change.
	_control.setEnabled(isOperableSelection(selection));
    }

    /**
     * Attach this listener to the specified ISelectionProvider.
     */
    public void attachTo(final ISelectionProvider provider) {
	// Registering before reading the initial selection means a change arriving between the two
	// steps is still applied.
	provider.addSelectionChangedListener(this);

	/* Determine initial state from the current selection prior to
	 * handling updates.
 	 */
	enableFor(provider.getSelection());
    }
    
    /**
     * Create a selection listener of this type and attach it immediately to the
     * specified provider.
     * @param provider ISelectionProvider used to monitor updates and initialize
     * the Enable state.
     * @param control Control to manipulate
     */
    public static void enableOnSelection(final ISelectionProvider provider, final Control control) {
	// No reference is returned; afterwards only the provider holds the listener.
	new ControlSelectionEnabler(control).attachTo(provider);
    }

    /**
     * Create a selection listener of this type and attach it immediately to the
     * selection provider attached to the specified manager.
     * @param manager TableManager used to initialize the selection provider
     * from.
     * @param control Control to manipulate
     */
    public static void enableOnSelection(final TableManager manager, final Control control) {
	// The manager's viewer serves as the selection provider.
	enableOnSelection(manager.getViewer(), control);
    }
}
