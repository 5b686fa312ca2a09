/*
 * Context-menu action that deletes what the selected tree elements stand for by calling delete on
 * each element's resource.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Used to delete an object from the tree.
 */
public class NavigatorDeleteAction extends Action {

	/* ********************************************************************************* */

	private Shell _shell;
	private TreeSelection _selection;

	/* ********************************************************************************* */
	public NavigatorDeleteAction(Shell shell, TreeSelection selection) {
		super();
		_shell = shell;
		_selection = selection;

		this.setText(TextFactory.getText("Delete"));
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_TOOL_DELETE"));
		// Enabled only when the selection resolves to exactly one repository; several elements
		// inside that one repository still count once.
		this
				.setEnabled(NavigatorUtils.getSelectedRepositories(_selection)
						.size() == 1);
	}

	/* ********************************************************************************* */

	@Override
	public void run() {
		// Every selected element is deleted, not only repositories; what delete does depends on
		// the resource, and a testcase resource removes its testcase from the repository.
		for (NavigatorTreeElement element : (List<NavigatorTreeElement>) _selection
				.toList())
			element.getResource().delete();
	}

	/* ********************************************************************************* */

}
