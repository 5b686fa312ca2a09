/*
 * Base for workbench action delegates whose enablement follows both the application state and the
 * current selection. Each instance registers with AppStateMonitor when it is constructed and
 * unregisters in dispose, so state changes reach applicationStateChanged and selection changes
 * reach selectionChanged. Both paths pass the latest state and selection to the subclass's
 * checkState.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * AppStateAction is the base class for actions
 * that depend on the application state.
 */
public abstract class AppStateAction implements IWorkbenchWindowActionDelegate, AppStateListener{
	/**
	 * Constructor for AppStateAction.
	 */
	public AppStateAction() {
        // Registration here means every instance stays referenced by the monitor until dispose is
        // called.
        AppStateMonitor.getInstance().addAppStateListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		_action = action;
	}
    
    public void dispose(){
        AppStateMonitor.getInstance().removeAppStateListener(this);
    }
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		_action = action;
		_selection = selection;
        // Reset on every selection. It ends true only for a testcase, load-test or error selection
        // whose repository is not write-enabled, and stays false for any other selection.
        _readOnlyRepo = false;
		
		WptRepository repo = null;
		
		if (_selection instanceof iTestcaseSelection) {
			iTestcaseSelection ts_selection = (iTestcaseSelection) _selection;
			repo = (WptRepository) ts_selection.getRepository();
		} else if (_selection instanceof iLoadtestSelection) {
			iLoadtestSelection lt_selection = (iLoadtestSelection) _selection;
			repo = (WptRepository) lt_selection.getRepository();
		}
		else if (_selection instanceof ErrorSelection) {
			ErrorSelection es = (ErrorSelection) _selection;
			repo = (WptRepository) es.getRepository();
		}
		
		if (repo != null) {
			if (! repo.isWriteEnabled()) {
				_readOnlyRepo = true;
			}
		}

		// Uses getState rather than _state, so the first call still has a state even if no change
		// notification has arrived yet.
		checkState(getState(), _selection);
	}
		
	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.AppStateListener#applicationStateChanged(AppState)
	 */
	public void applicationStateChanged(AppState state) {		
		// Cached so that later selection changes are checked against the newest state without
		// asking the monitor.
		_state = state;
		checkState(_state, _selection);
	}
    
    /**
     * This method should be implemented by all child classes
     * to check state and set the enable/disable of the action.
     * 
     * @param state
     * @param new_selection
     */
    public abstract void checkState(AppState state, ISelection new_selection);
	
	public AppState getState() {
		// Taken lazily from the monitor until the first change notification sets it.
		if (_state == null) {
			_state = AppStateMonitor.getInstance().getState();
		}
        return _state;
	}

	public IAction getAction() {
		return _action;
	}
	
	public IWorkbenchWindow getWindow() {
		return _window;
	}

	public ISelection getSelection() {
		return _selection;
	}
	
	private AppState _state;
	public boolean _readOnlyRepo = false;

	private IAction _action;
	private IWorkbenchWindow _window;
	private ISelection _selection = null;
}
