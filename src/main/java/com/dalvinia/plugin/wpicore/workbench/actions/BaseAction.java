/*
 * Abstract base for workbench actions that track both the window's selection and the application
 * state. Each subclass stores the latest selection in _selection and recomputes its enabled state
 * in selectionChanged. When the application state changes, that same method is re-run with the
 * stored selection. canEnable gates actions on the application being idle, and isReadOnly reports
 * whether the repository behind a selection refuses writes.
 */
package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Workbench;

public abstract class BaseAction extends Action
                                 implements IWorkbenchWindowActionDelegate, ISelectionListener, AppStateListener {
  public IWorkbenchWindow _window = null;
  public ISelection       _selection = null;

  /**
   * Registers only for application-state changes; the selection listener is added later by init,
   * once a window is known.
   */
  public BaseAction() {
    AppStateMonitor.getInstance().addAppStateListener(this);
  }

  public BaseAction(String text, int style) {
    super(text, style);
    // Hooks the selection service right away only when the workbench already has an active window;
    // otherwise _window stays null until init supplies one.
    if (Workbench.getInstance() != null && Workbench.getInstance().getActiveWorkbenchWindow() != null) {
      _window = Workbench.getInstance().getActiveWorkbenchWindow();
      _window.getSelectionService().addSelectionListener(this);
    }
    AppStateMonitor.getInstance().addAppStateListener(this);
  }
  
  /**
   * Unregisters from both sources; the window check covers actions whose constructor found no
   * active window.
   */
  public void dispose() {
    if (_window != null && _window.getSelectionService() !=  null)
      _window.getSelectionService().removeSelectionListener(this);
    AppStateMonitor.getInstance().removeAppStateListener(this);
  }

  public void init(IWorkbenchWindow window) {
    _window = window;
    _window.getSelectionService().addSelectionListener(this);
  }

  public abstract void run(IAction action);

public static boolean canEnable() {
    if (AppStateMonitor.getInstance().getState() != AppState.IDLE) {
      return(false);
    }
    return(true);
  }
  
  @Override
  public void applicationStateChanged(AppState state) {
    // Re-evaluates enablement with the last recorded selection, which is null if no selection has
    // arrived yet.
    selectionChanged(BaseAction.this,_selection);
  }

  public abstract void selectionChanged(IAction action, ISelection selection);
  
  /**
   * Returns true only when a repository is found for the selection and it is not write-enabled; a
   * null or unrecognised selection yields false.
   */
  public boolean isReadOnly(ISelection selection) {
    WptRepository repo = null;
    if (selection instanceof iTestcaseSelection) {
      repo = (WptRepository)((iTestcaseSelection)selection).getRepository();
    } else if (selection instanceof iLoadtestSelection) {
      repo = (WptRepository)((iLoadtestSelection)selection).getRepository();
    } else if (selection instanceof ErrorSelection) {
      repo = (WptRepository)((ErrorSelection)selection).getRepository();
    } else if (selection instanceof TestcaseSelection) {
        repo = (WptRepository)((TestcaseSelection)selection)._repository;
    }
    if (repo != null && repo.isWriteEnabled() == false)
      return(true);
    return(false);
  }
}
