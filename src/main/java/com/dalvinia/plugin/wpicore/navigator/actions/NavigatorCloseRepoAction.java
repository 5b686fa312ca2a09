/*
 * Delegate form of the close-repository command: run closes the repository in the open navigator
 * view. The action stays disabled unless the application is idle, and then
 * NavigatorManager.enableAction decides.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class NavigatorCloseRepoAction extends INavigatorAction
{
	public void run(IAction action)
	{
		NavigatorView nv;
		
		if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nv.handleClose();
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if (!checkState())
		{
			action.setEnabled(false);
			return;
		}

		NavigatorManager.getInstance().enableAction(action, selection, true, false, false, false, false);
	}
}
