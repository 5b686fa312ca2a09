/*
 * Base for the navigator's workbench-window action delegates. It stores the window from init, and
 * the last action and selection from selectionChanged. An application state change replays that
 * pair through selectionChanged, so subclasses can recompute enablement. checkState reports
 * whether the application is idle, and isReadOnly tells whether a selection belongs to a
 * repository without write access.
 */
package com.dalvinia.plugin.wpicore.navigator.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class INavigatorAction implements IWorkbenchWindowActionDelegate, AppStateListener
{
	IWorkbenchWindow _window = null;
	public ISelection _selection;
	public IAction _action;
	
	public void dispose()
	{
	}

	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		_selection = selection;
		_action = action;
	}
	
	public boolean checkState()
	{
		return (AppStateMonitor.getInstance().getState() == AppState.IDLE);
	}

	/**
	 * Uses the cached pair, so before any selectionChanged call both arguments are null.
	 */
	public void applicationStateChanged(AppState s)
	{
		// A change in state, re-evaluate selection
		selectionChanged(_action, _selection);
	}
	
	public abstract void run(IAction action);
	
	public boolean isReadOnly(ISelection sel)
	{
		// Check whether read-only applies
		
		WptRepository repo = null;
		
		// The first matching selection type supplies the repository. Any other selection,
		// including null, leaves repo null and so counts as writable.
		if (sel instanceof iTestcaseSelection)
			repo = (WptRepository)((iTestcaseSelection)sel).getRepository();
		else if (sel instanceof iLoadtestSelection)
			repo = (WptRepository)((iLoadtestSelection)sel).getRepository();
		else if (sel instanceof ErrorSelection)
			repo = (WptRepository)((ErrorSelection)sel).getRepository();
		else if (sel instanceof TestcaseSelection)
			repo = (WptRepository)((TestcaseSelection)sel)._repository;
		
		if (repo != null && !repo.isWriteEnabled())
			return true;
		
		return false;
	}
}
