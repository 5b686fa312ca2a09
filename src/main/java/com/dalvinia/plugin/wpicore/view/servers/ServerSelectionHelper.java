package com.dalvinia.plugin.wpicore.view.servers;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Base for a button that acts on the server table's selection. It registers itself as the button's
 * listener when constructed.
 */
abstract class ServerSelectionHelper extends SelectionAdapter {

	ServerSelectionHelper(final Button button, final ServerTable table) {
		_button = button;
		_table = table;
		_button.addSelectionListener(this);
	}

	protected StructuredSelection getSelection() {
		return (StructuredSelection)_table.getViewer().getSelection();
	}

	/**
	 * @return True if the current selection can be acted on
	 */
	protected abstract boolean canOperateOnSelection();

	/**
	 * Performs the button's action on the current selection.
	 */
	@Override
	public abstract void widgetSelected(SelectionEvent ev);

	void updateEnableState(final boolean focus_any) {
		// The button is enabled only when focus_any is true and the subclass accepts the current
		// selection.
		_button.setEnabled(focus_any && canOperateOnSelection());
	}

	final Button _button;
	final ServerTable _table;
}
