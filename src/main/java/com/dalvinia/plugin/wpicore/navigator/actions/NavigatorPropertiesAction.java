/*
 * Shows properties for the navigator selection through the open navigator view, as a window
 * delegate or as an editor contribution. Enablement is worked out in order. It is off for the test
 * case being recorded, and off for a page, test case or transaction selection whose repository
 * lacks write access. Otherwise NavigatorManager.enableAction decides. All of this runs only when
 * a recorder instance exists; otherwise the action's enablement is left as it was.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.internal.Workbench;

public class NavigatorPropertiesAction extends INavigatorAction implements IEditorActionDelegate
{
	public void run(IAction action)
	{
		NavigatorView nv;
		
		if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nv.handleProperties();
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if (Recorder.getInstance() != null)
		{
			// While recorder is recording, disallow action if this is the recording testcase
	
			if (Recorder.getInstance().getRecording() &&
				selection instanceof StructuredSelection &&
				!selection.isEmpty())
			{
				// Only the first element is checked, and the identity comparison blocks only the
				// exact test case object the recorder holds.
				Object [] array = ((IStructuredSelection)selection).toArray();
				
				if (array[0] instanceof HTTPTestCase &&
					Recorder.getInstance().getTestcase() == array[0])
					{
						action.setEnabled(false);
						return;
					}
			}
			
			WptRepository repo = null;
			
			if (selection instanceof WebPageSelection)
				repo = (WptRepository)((WebPageSelection)selection)._repository;
			else if (selection instanceof TestcaseSelection)
				repo = (WptRepository)((TestcaseSelection)selection)._repository;
			else if (selection instanceof TransactionSelection)
				repo = (WptRepository)((TransactionSelection)selection)._repository;
			
			if (repo != null && !repo.isWriteEnabled())
			{
				action.setEnabled(false);
				return;
			}
				
			NavigatorManager.getInstance().enableAction(action, selection, false, true, false, true, false);
		}
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		// The editor target is ignored; only the cached window is refreshed to the active
		// workbench window.
		_window = Workbench.getInstance().getActiveWorkbenchWindow();
	}
}
