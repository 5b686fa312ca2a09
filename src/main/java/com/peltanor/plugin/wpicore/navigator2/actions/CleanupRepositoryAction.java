/*
 * Context-menu action that starts the repository cleanup wizard. It is enabled only when the tree
 * selection resolves to exactly one repository, and when run it launches the wizard for each
 * repository found, on the same shell.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to launch the cleanup repository wizard from the context menu
 */
public class CleanupRepositoryAction extends Action {

	/* ********************************************************************************* */

	private Shell _shell;
	private TreeSelection _selection;

	/* ********************************************************************************* */
	public CleanupRepositoryAction(Shell shell, TreeSelection selection) {
		super();
		_shell = shell;
		_selection = selection;

		this.setText(TextFactory.getText("Cleanup_Repository"));
		// The repositories come back as a set, so several elements inside the same repository
		// count once and still enable the action, while elements outside any repository add
		// nothing.
		this
				.setEnabled(NavigatorUtils.getSelectedRepositories(_selection)
						.size() == 1);
	}

	/* ********************************************************************************* */

	@Override
	public void run() {
		for (WptRepository repository : NavigatorUtils
				.getSelectedRepositories(_selection))
			CleanupWizardLauncher.launchWizard(repository, null,
					new SameShellProvider(_shell));
	}

	/* ********************************************************************************* */

}
