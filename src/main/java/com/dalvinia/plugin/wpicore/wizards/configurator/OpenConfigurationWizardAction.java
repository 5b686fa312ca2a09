/*
 * Opens the configuration wizard dialog for a test case that was remembered earlier, either from
 * the last workbench selection or from setTestcaseData. selectionChanged and setTestcaseData write
 * the shared _testcase and _repository fields, and run reads them, so one of them must come before
 * run. After the dialog's open call returns, run rescans the test case for dynamic content and
 * tells the application mode to announce a new mode.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseElement;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class OpenConfigurationWizardAction implements IWorkbenchWindowActionDelegate {


	private IWorkbenchWindow _window;
	private HTTPTestCase _testcase;
	private Repository _repository;

	/**
	 * Requires _testcase to be non-null, because it is dereferenced once the dialog's open call
	 * returns.
	 */
	public void run(IAction action) {
		TestcaseSelection testcaseSel = new TestcaseSelection(_testcase, _repository, null);		
		createWizard(testcaseSel, _window).open();
		_testcase.scanForDynamicContent();
		ApplicationMode.getInstance().notifyNewMode();
	}

	public static WpiWizardDialog2 createWizard(TestcaseSelection selection, IShellProvider shellProvider) {
		// A null provider falls back to the shell of the active workbench window.
		if (shellProvider==null) {
			shellProvider = ActiveWindowShellProvider.INSTANCE;
		}
		ConfigurationWizardStarter2 wiz = new ConfigurationWizardStarter2( selection );
		WpiWizardDialog2 wizDialog = new WpiWizardDialog2(shellProvider.getShell(), wiz);
		wizDialog.setPageSize(640,640);
		return wizDialog;
	}

	public void setTestcaseData(HTTPTestCase testcase, Repository repository) {
		_testcase = testcase;
		_repository = repository;
	}

	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The action is disabled first, so any other selection type leaves it off. A structured
		// selection only updates the remembered test case and repository, and only when its first
		// element is a TestcaseElement; it does not re-enable the action.
		action.setEnabled(false);
		if (selection instanceof StructuredSelection) {
			StructuredSelection ssel = (StructuredSelection)selection;
			if (!ssel.isEmpty()) {
				Object[] objs = ssel.toArray();
				if (objs[0] instanceof TestcaseElement) {
					_testcase = ((TestcaseElement)objs[0]).getTestcase();
					_repository = ((TestcaseElement)objs[0]).getRepository();
				}
			}
		} else if (selection instanceof TestcaseSelection) {
			action.setEnabled(true);
			TestcaseSelection sel = (TestcaseSelection)selection;
			_testcase = sel.getRootTestcase();
			_repository = sel._repository;
		} else if (selection instanceof WebPageSelection) {
			action.setEnabled(true);
			WebPageSelection sel = (WebPageSelection)selection;
			_testcase = sel.getRootTestcase();
			_repository = sel._repository;
		}
	}

	public void dispose() {
		_window = null;
		_testcase = null;
		_repository = null;
	}

}
