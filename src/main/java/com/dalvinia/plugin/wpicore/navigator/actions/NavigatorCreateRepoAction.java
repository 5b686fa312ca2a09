/*
 * Delegate that asks the navigator view to create a repository and does nothing without a view;
 * the inherited selectionChanged only caches the selection.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;

public class NavigatorCreateRepoAction extends INavigatorAction
{
	public void run(IAction action)
	{
		NavigatorView nv;
		
	    if ((nv = NavigatorManager.getInstance().getNavigatorView()) != null)
	    	nv.handleCreateRepo();
	}
}
