/*
 * Workbench action that opens the repository cleanup wizard. selectionChanged remembers the
 * current repository selection and enables the action only when its repository is a WptRepository.
 * run then opens the wizard on that repository, passing the root test case when the selection is a
 * test case selection.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CleanupWizardLauncher implements IWorkbenchWindowActionDelegate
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
		// Clearing first means a selection of any other kind disables the action and leaves
		// nothing stale for run.
		_repo_selection = null;
		boolean enabled = false;
		if (selection instanceof IRepositoryElementSelection)
		{	
			_repo_selection = (IRepositoryElementSelection) selection;
			enabled = _repo_selection.getRepository() instanceof WptRepository;
		}
		action.setEnabled(enabled);
	
	}

	public void run(IAction action)
	{
		HTTPTestCase httptc = null;
		if (_repo_selection instanceof iTestcaseSelection)
			httptc = ((iTestcaseSelection)_repo_selection).getRootTestcase();
		// The cast relies on the action being enabled only for a WptRepository.
		launchWizard( (WptRepository)_repo_selection.getRepository(), httptc, _window);
	}

	public static void launchWizard(WptRepository repository, HTTPTestCase httptc, IShellProvider shell_provider)
	{
		if (repository == null)
			return;
		RepositoryCleanupWizard wizard = new RepositoryCleanupWizard(repository, httptc, null);
		new WizardDialog(shell_provider.getShell(), wizard).open();		
	}	
}
