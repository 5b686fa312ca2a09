/*
 * Toolbar or menu action that asks the navigator view to create a repository. Both selection
 * callbacks are empty, so neither application state nor selection ever changes its enablement.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class CreateRepoAction extends NavigatorAction
{
	/** The action sets of plugin.xml create it this way; the label is theirs. */
	public CreateRepoAction() { this(null, AS_PUSH_BUTTON); }

	public CreateRepoAction(String title, int style)
	{
		super(title, style);
		
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("repo_create.gif"));
	}
	
	public void run()
	{
		NavigatorView view;
		
		// Uses getNavigatorView rather than findOpenNavigatorView; a null view makes the click a
		// no-op.
		if ((view = NavigatorManager.getInstance().getNavigatorView()) != null)
			view.handleCreateRepo();
	}
	
	public void run(IAction action)
	{
		run();
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
