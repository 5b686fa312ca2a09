/*
 * Workbench action that enables itself only for a testcase selection that is not a replay, and
 * opens a ValidationWizard dialog for that testcase.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class OpenValidationWizardAction implements IWorkbenchWindowActionDelegate
{

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() 
	{
		_window = null;
		_selection = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) 
	{
		_window = window;
	}

	/**
	 * Opens the validation wizard for the given testcase.
	 */
	public static void run(Shell shell, HTTPTestCase testcase)
	{
		// Usable without an action instance; the instance run method below delegates here.
		ValidationWizard wizard = new ValidationWizard(testcase);
		new WizardDialog(shell, wizard).open();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) 
	{
		// Falls back to the active workbench window when init was not called first.
		if (_window == null)
			init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		
		// Relies on selectionChanged having disabled the action whenever _selection is null.
		run(_window.getShell(), _selection.getTestcase());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) 
	{
		// Any selection other than an iTestcaseSelection, and also a replay selection, leaves
		// _selection null and disables the action.
		iTestcaseSelection local_sel = null;
		if (selection instanceof iTestcaseSelection)
		{
			local_sel = (iTestcaseSelection) selection;
			
			if (local_sel.isReplay())
				local_sel = null;
		}
		
		_selection = local_sel;
		
		action.setEnabled(_selection != null);
	}

	
	// ------------------
	// Data 
	// ------------------
	
	private IWorkbenchWindow _window = null;
	private iTestcaseSelection _selection = null;
}
