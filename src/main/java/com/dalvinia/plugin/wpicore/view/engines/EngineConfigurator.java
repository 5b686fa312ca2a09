/*
 * Connects a button to the IP aliasing dialog for the single engine selected in the engine table.
 * The base class turns the button on only when canOperateOnSelection allows it, which requires
 * exactly one selected row whose configuration is enabled.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.plugin.wpicore.prefs.ipaliasing.IPAliasingConfigurationDialog;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

class EngineConfigurator extends EngineSelectionHelper {
	
	public EngineConfigurator(Button button, EngineTable engine_table) {
		super(button, engine_table);

	}
	
	@Override
	protected boolean canOperateOnSelection() {
		StructuredSelection selection = getSelection();
		// The size check runs first, so the cast and isEnabled are reached only for one row. Rows
		// are assumed to be EngineConfiguration objects.
		return (selection.size() == 1) && ((EngineConfiguration) selection.getFirstElement()).isEnabled();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The click handler relies on the enable rule having ensured exactly one element. The
		// dialog opens on the shell of the clicked widget.
		new IPAliasingConfigurationDialog(((Control) e.widget).getShell(), (EngineConfiguration) getSelection().getFirstElement()).open();
	}
}
