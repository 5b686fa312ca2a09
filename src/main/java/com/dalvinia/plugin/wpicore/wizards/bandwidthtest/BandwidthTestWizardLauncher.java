package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;

/**
 * Workbench action that opens the bandwidth test wizard, suggesting the repository of the current
 * selection.
 */
public class BandwidthTestWizardLauncher implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow _window;
	private IRepositoryElementSelection _repo_selection;

	public void dispose()
	{
		_window = null;
	}

	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		// The wizard picks a writable repository itself when the selection names none.
		_repo_selection = selection instanceof IRepositoryElementSelection
			? (IRepositoryElementSelection) selection : null;
	}

	public void run(IAction action)
	{
		BandwidthTestWizard wizard = new BandwidthTestWizard(_window.getActivePage(), _repo_selection);
		new WizardDialog(_window.getShell(), wizard).open();
	}
}
