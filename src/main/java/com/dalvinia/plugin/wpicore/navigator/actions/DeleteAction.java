/*
 * Delete command for the navigator: run() forwards to the open view's delete handler. On a part
 * selection change the action is disabled for a repository without write access; otherwise
 * NavigatorManager.deleteSelectionChanged decides.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class DeleteAction extends NavigatorAction
{
	public DeleteAction(String title, int style)
	{
		super(title, style);
		
		setId("com.dalvinia.plugin.wpicore.navigator.actions.DeleteAction");
	}
	
	public void run()
	{
		NavigatorView view;
		
		if ((view = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			view.handleDelete();
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// The read-only check comes first, so the manager is never consulted for a non-writable
		// repository.
		if (isReadOnly(selection))
		{
			setEnabled(false);
			return;
		}
		
		NavigatorManager.getInstance().deleteSelectionChanged(this, selection);
	}

	public void run(IAction action)
	{
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
