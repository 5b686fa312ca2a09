/*
 * Cut command for the navigator: run() forwards to the open navigator view's cut handler.
 * Enablement is left to NavigatorManager.enableAction on each workbench-part selection change,
 * with the same flags the copy action passes.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class CutAction extends NavigatorAction
{
	public CutAction(String title, int style)
	{
		super(title, style);
		
		setId("com.dalvinia.plugin.wpicore.navigator.actions.CutAction");
	}
	
	public void run()
	{
		NavigatorView view;
		
		// Does nothing when no navigator view is open.
		if ((view = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			view.handleCut();
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection sel)
	{
		NavigatorManager.getInstance().enableAction(this, sel, false, true, true, true, false);
	}

	public void run(IAction action)
	{
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
