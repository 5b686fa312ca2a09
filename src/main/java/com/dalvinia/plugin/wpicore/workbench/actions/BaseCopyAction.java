/*
 * Copy action that sends the copy to the open navigator view when it is the active part, or to a
 * WPEditor, and does nothing for other parts. Both selection callbacks record the selection and
 * funnel into checkSelection.
 */
package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class BaseCopyAction extends BaseAction {

  public BaseCopyAction() {
    super();
    init();
  }

  public BaseCopyAction(String text, int style) {
    super(text, style);
    init();
  }

  private void init() {
    setId("com.dalvinia.plugin.wpicore.workbench.actions.BaseCopyAction");
  }
  
  public void run(IAction action) {
    IWorkbenchPart part = _window.getActivePage().getActivePart();
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      navigator.handleCopy();
    } else if (part instanceof WPEditor) {
      ((WPEditor)part).copySelection();
    }
  }

  /**
   * The action-delegate callback receives no part, so the window's active part is looked up; this
   * needs _window to be set.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    _selection = selection;
    checkSelection(_window.getActivePage().getActivePart(),selection,action);
  }

  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    _selection = selection;
    checkSelection(part,selection,this);
  }

  /**
   * Disabled whenever the application is not idle, or when the active part is neither the
   * navigator nor a WPEditor; unlike cut and paste, a read-only repository does not disable
   * copying.
   */
  private void checkSelection(IWorkbenchPart part, ISelection selection, IAction action) {
    if (!canEnable()) {
      action.setEnabled(false);
      return;
    }
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      NavigatorManager.getInstance().enableAction(action, selection, false, true, true, true, false);
    } else if (part instanceof WPEditor) {
      if (((WPEditor)part).canCopy())
        action.setEnabled(true);
      else
        action.setEnabled(false);
    } else {
      action.setEnabled(false);
    }
  }
}
