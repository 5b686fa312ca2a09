/*
 * Hands save requests to the open navigator view, and enables the action only while
 * SaveRepoAction.permitSaveNow allows; after that, NavigatorManager decides from the selection,
 * using the same flags as the close-repo actions.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class NavigatorSaveRepoAction extends INavigatorAction
{
	public void run(IAction action)
	{
		NavigatorView nv;
		
		// Does nothing when no navigator view is open.
		if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nv.handleSave();
	}
	
	/**
	 * Save enablement follows SaveRepoAction.permitSaveNow instead of the idle check shared by the
	 * other navigator actions.
	 */
	public boolean checkState()
	{
		return SaveRepoAction.permitSaveNow();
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
