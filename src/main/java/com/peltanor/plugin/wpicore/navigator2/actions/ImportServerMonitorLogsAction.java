/*
 * Context-menu action that launches the manual merge wizard to import server monitor logs into one
 * load test result. Enablement is computed once, in the constructor, from the selection passed in;
 * run then launches the wizard for each selected element of the load test result type.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger.ManualMergeWizard;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A wrapping action to import a server monitor log into a particular load test
 * result.
 */
public class ImportServerMonitorLogsAction extends Action {

	/************************************************************************************************/

	private Shell _shell;
	private TreeSelection _selection;

	/************************************************************************************************/

	public ImportServerMonitorLogsAction(Shell shell, TreeSelection selection) {
		super();
		_shell = shell;
		_selection = selection;

		this.setText(TextFactory.getText("Server_Monitor_Logs..."));
		this.adjustEnabled();
	}

	/**
	 * Starts disabled and turns on only when one element is selected and
	 * getSelectedLoadtestResults finds exactly one result for it.
	 */
	private void adjustEnabled() {
		this.setEnabled(false);
		if (_selection.toArray().length != 1)
			return;
		if (NavigatorUtils.getSelectedLoadtestResults(_selection).size() == 1)
			this.setEnabled(true);
	}

	/************************************************************************************************/

	@Override
	public void run() {
		for (NavigatorTreeElement element : (List<NavigatorTreeElement>) _selection
				.toList()) {
			if (element.getType() == NavigatorTreeElement.Type.LOAD_TEST_RESULT) {
				// The wizard records its operations in the workbench operation history under an
				// undo context that matches this element's repository and also the navigator-wide
				// context, so undo works from either.
				ManualMergeWizard.launchWizard(new SameShellProvider(_shell),
						(LoadtestResult) element._self, PlatformUI
								.getWorkbench().getOperationSupport()
								.getOperationHistory(), NavigatorUtils.getRepositoryUndoContext(element.getRepository()));
			}
		}
	}

}
