package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Its run passes the selection to the navigator view's copy handler. Enablement comes only
 * from the workbench-part selection callback.
 */
public class CopyAction extends NavigatorAction
{
	public CopyAction(String title, int style)
	{
		super(title, style);
		
		setId("com.dalvinia.plugin.wpicore.navigator.actions.CopyAction");
	}

	public void run()
	{
		NavigatorView nav;
		
		if ((nav = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nav.handleCopy();
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection sel)
	{
		NavigatorManager.getInstance().enableAction(this, sel, false, true, true, true, false);
	}

	public void run(IAction action)
	{
		run();
	}
	
	/**
	 * Action-delegate selection changes are ignored; enablement is driven by the workbench-part
	 * overload.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Do nothing
	}
}
