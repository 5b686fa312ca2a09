/*
 * Workbench action delegate that opens the field assignment wizard for the test case taken from
 * the current selection. selectionChanged stores the test case and repository and enables the
 * action only when a matching provider, editor or navigator view, can be found. setTestcaseData
 * sets the same fields directly. run wraps the stored test case in a TestcaseSelection and
 * launches Asm2Wizard on a window shell. If init was never called, it uses the active workbench
 * window.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.view.TestcaseElement;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Pops up field assignment wizard dialog.
 */
public class OpenAsmWizardAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow _window;
	private HTTPTestCase _testcase;
	private Repository _repository;

	private ISelectionProvider _provider;

	/**
	 * The provider given here is replaced whenever a recognized selection arrives.
	 */
	public OpenAsmWizardAction(ISelectionProvider provider) {
		_provider = provider;
	}

	@Override
	public void dispose() {}

	@Override
	public void run(IAction action) {

		// use a temporary selection to launch the ASM wizard
		TestcaseSelection selection = new TestcaseSelection(_testcase, _repository,
		    null);

		// launch the wizard
		if (_window == null)
			_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Asm2Wizard.launch(_window.getShell(), selection.getTestcase());

	}

	public void setTestcaseData(HTTPTestCase httptc, Repository repository) {
		_testcase = httptc;
		_repository = repository;
	}

	@Override
	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Starts disabled, so selection types not handled below leave the action off.
		action.setEnabled(false);
		if (selection instanceof StructuredSelection) {
			if (!selection.isEmpty()) {
				Object[] obj = ((IStructuredSelection) selection).toArray();
				// Only the first selected element is examined; further elements are ignored.
				if (obj[0] instanceof TestcaseElement) {
					_testcase = ((TestcaseElement) obj[0]).getTestcase();
					_repository = ((TestcaseElement) obj[0]).getRepository();
						// Navigator tree selections always look up the open navigator view, and
						// stay disabled if none is open.
						_provider = NavigatorManager.getInstance().findOpenNavigatorView();
						if (_provider != null)
							action.setEnabled(true);
				}
			}
		} else if (selection instanceof TestcaseSelection) {
			action.setEnabled(true);
			TestcaseSelection tsel = (TestcaseSelection) selection;
			// Uses the selection's root test case, not getTestcase.
			_testcase = tsel.getRootTestcase();
			_repository = tsel._repository;
			// The action is enabled first and turned off again if no provider matches the
			// selection's source id.
			if (!determineProvider(tsel._source)) {
				action.setEnabled(false);
			}
		} else if (selection instanceof WebPageSelection) {
			action.setEnabled(true);
			WebPageSelection psel = (WebPageSelection) selection;
			_testcase = psel.getRootTestcase();
			_repository = psel._repository;
			if (!determineProvider(psel._source)) {
				action.setEnabled(false);
			}
		}
	}

	/**
	 * Maps a source id to a provider. The editor id needs the active editor to be a WPEditor, and
	 * the navigator id needs an open navigator view. Any other id returns false and leaves
	 * _provider unchanged.
	 */
	private boolean determineProvider(String source) {
		if (source.equals("com.dalvinia.plugin.wpicore.editor.WPEditor")) {
			IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().getActiveEditor();
			if (activeEditor != null && activeEditor instanceof WPEditor) {
				_provider = (WPEditor)activeEditor;
				return true;
			}
		}  else if (source.equals("com.dalvinia.plugin.wpicore.navigator.NavigatorView")) {
			_provider = NavigatorManager.getInstance().findOpenNavigatorView();
			if (_provider != null)
				return true;
		}
		return false;
	}
}
