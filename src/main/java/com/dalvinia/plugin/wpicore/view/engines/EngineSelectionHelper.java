/*
 * Base for buttons that act on the engine table selection. The constructor registers the helper as
 * the button's listener. Subclasses decide when a selection is usable and what a click does.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

abstract class EngineSelectionHelper extends SelectionAdapter {
	
	final Button _button;
	final EngineTable _table;

	EngineSelectionHelper(Button button, EngineTable table) {
		_button = button;
		_table = table;
		_button.addSelectionListener(this);
	}

	protected StructuredSelection getSelection() {
		// Assumes the viewer always returns a StructuredSelection.
		return (StructuredSelection) _table.getViewer().getSelection();
	}
	
	protected abstract boolean canOperateOnSelection();
	@Override
	public abstract void widgetSelected(SelectionEvent e);

	void updateEnableState(boolean allow_modify) {
		// Both conditions must hold. For example, if allow_modify is false, the button is disabled
		// whatever is selected.
		_button.setEnabled(allow_modify && canOperateOnSelection());
	}
}
