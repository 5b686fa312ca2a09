/*
 * Renames the selected navigator item through the open navigator view. selectionChanged applies a
 * chain of vetoes, each of which disables the action and returns. The vetoes are: a read-only
 * repository, the test case being recorded, the test case the replayer is playing, paused on or
 * thinking in, a test case selection from the editor, and any page or transaction selection. Only
 * a selection that passes every veto reaches NavigatorManager.enableAction.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class NavigatorRenameAction extends INavigatorAction
{
	public void run(IAction action)
	{
		NavigatorView nv;
		
		if ((nv = NavigatorManager.getInstance().findOpenNavigatorView()) != null)
			nv.handleRename();
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if (isReadOnly(selection))
		{
			action.setEnabled(false);
			return;
		}
		
		// A missing recorder skips only the recording check; the replayer checks below still run.
		if (Recorder.getInstance() != null)
		{
			// While recorder is recording, disallow rename if this is the recording testcase
	
			if (Recorder.getInstance().getRecording() &&
				selection instanceof StructuredSelection &&
				!selection.isEmpty())
			{
				Object [] array = ((IStructuredSelection)selection).toArray();
				
				if (array[0] instanceof HTTPTestCase &&
					Recorder.getInstance().getTestcase() == (HTTPTestCase)array[0])
					{
						action.setEnabled(false);
						return;
					}
			}
		}
		
		Replayer r = Replayer.getInstance();

		// While replayer is running, disallow rename if this is the playing testcase
		
		if ((r.isPaused() || r.isPlaying() || r.isThinking()) &&
			selection instanceof StructuredSelection &&
			!selection.isEmpty())
		{
			Object [] array = ((IStructuredSelection)selection).toArray();
			
			// As with the recorder, only the first selected element is compared, by object
			// identity.
			if (array[0] instanceof HTTPTestCase &&
					r.getTestcase() == (HTTPTestCase)array[0])
			{
				action.setEnabled(false);
				return;
			}
		}
		
		// Rename Testcase from WPEditor
		if (selection instanceof TestcaseSelection && 
		            ((TestcaseSelection)selection)._source == "com.dalvinia.plugin.wpicore.editor.WPEditor")
		{
                action.setEnabled(false);
                return;
		} 
		// Pages and Transactions are not renamed here
		if (selection instanceof WebPageSelection || selection instanceof TransactionSelection)
		{
			action.setEnabled(false);
			return;
		}
		
		NavigatorManager.getInstance().enableAction(action, selection, false, true, true, true, true);
	}
}
