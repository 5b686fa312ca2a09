/*
 * Workbench action that opens the authentication wizard for the selected testcase. The action is
 * enabled only while the selection is an iTestcaseSelection. Its static openWizard overloads can
 * be called from elsewhere, and each call creates a new synchronizer bound to the testcase for
 * that wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class OpenAuthenticationWizardAction implements IWorkbenchWindowActionDelegate
{
	static public void openWizard(IShellProvider shellProvider, iTestcaseSelection tcsel)
	{openWizard(shellProvider, tcsel.getRepository(), tcsel.getRootTestcase());}

	public static void openWizard(IShellProvider shellProvider, Repository repo, HTTPTestCase tc)
	{
		// Each wizard gets its own synchronizer for this testcase, so no state carries over
		// between openings.
		ProRequirementSynchronizer pro_synchronizer = new ProRequirementSynchronizer(tc);
		AuthenticationWizard wizard = new AuthenticationWizard(null, repo, tc, pro_synchronizer);
		WizardDialog dialog = new WizardDialog(shellProvider.getShell(), wizard);
		dialog.open();
	}

	/**
	 * The workbench window serves as the shell provider, and _selection is non-null only while
	 * selectionChanged keeps the action enabled.
	 */
	@Override public void run(IAction action)
	{openWizard(_window, _selection);}

	@Override public void selectionChanged(IAction action, ISelection selection)
	{
		// Reset first, so any other kind of selection clears the stored testcase and disables the
		// action.
		_selection = null;
		if (selection instanceof iTestcaseSelection)
		{_selection = (iTestcaseSelection)selection;}
		action.setEnabled(_selection != null);
	}

	@Override public void dispose()
	{_window = null;}

	@Override public void init(IWorkbenchWindow window)
	{_window = window;}

	private IWorkbenchWindow _window;
	private iTestcaseSelection _selection;
}
