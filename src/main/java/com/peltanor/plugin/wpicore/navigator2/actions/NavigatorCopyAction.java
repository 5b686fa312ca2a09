/*
 * Context-menu action that puts copies of the selected resources on the system clipboard. Each
 * selected tree element's resource supplies a serializable copy, and all copies go in as one array
 * under the ObjectTransfer type that the paste action reads back.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.swt.WPImageCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to copy the selected resources to the clipboard from the context menu
 */
public class NavigatorCopyAction extends Action {

	/* ******************************************************************************************************************** */

	private Shell _shell;
	private TreeSelection _selection;

	/* ******************************************************************************************************************** */

	public NavigatorCopyAction(Shell shell, TreeSelection selection) {
		super();
		_shell = shell;
		_selection = selection;

		this.setText(TextFactory.getText("Copy"));
		this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("copy.gif"));
	}

	/* ******************************************************************************************************************** */

	@Override
	public void run() {
		ArrayList<Serializable> objects_to_copy = new ArrayList<Serializable>();
		for (NavigatorTreeElement element : (List<NavigatorTreeElement>) _selection.toList()) {
			Serializable copy_of = element.getResource().getCopy();
			// getCopy may return null, as a testcase resource does when cloning fails, so such
			// entries are dropped rather than placed on the clipboard.
			if (copy_of != null)
				objects_to_copy.add(copy_of);
		}
		// The clipboard is created for each run and disposed in the finally block, since an SWT
		// Clipboard holds system resources until disposed.
		Clipboard clipboard = new Clipboard(_shell.getDisplay());
		try {
			// The clipboard gets a single entry, the array of copies; an empty selection still
			// writes an empty array.
			clipboard.setContents(new Object[] { objects_to_copy.toArray() }, new Transfer[] { ObjectTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}

	/* ******************************************************************************************************************** */

}
