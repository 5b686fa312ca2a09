/*
 * Cut action that deletes the navigator selection when the open navigator view is the active part,
 * or asks a WPEditor to cut its selection. Enablement is recomputed in checkSelection from either
 * selection callback.
 */
package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class BaseCutAction extends BaseAction {

  public BaseCutAction() {
    super();
    init();
  }

  public BaseCutAction(String text, int style) {
    super(text, style);
    init();
  }

  private void init() {
    setId("com.dalvinia.plugin.wpicore.workbench.actions.BaseCutAction");
  }

  public void run(IAction action) {
    IWorkbenchPart part = _window.getActivePage().getActivePart();
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      // In the navigator, cut is carried out by the delete handler.
      navigator.handleDelete();
    } else if (part instanceof WPEditor) {
      ((WPEditor)part).cutSelection();
    }
  }

  public void selectionChanged(IAction action, ISelection selection) {
    _selection = selection;
    checkSelection(_window.getActivePage().getActivePart(),selection,action);
  }

  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    _selection = selection;
    checkSelection(part,selection,this);
  }

  private void checkSelection(IWorkbenchPart part, ISelection selection, IAction action) {
    // Read-only selections are rejected first, before the active part is examined.
    if (!canEnable() || isReadOnly(selection)) {
      action.setEnabled(false);
      return;
    }
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      NavigatorView view = navigator;
      // The navigator's own selected repository is checked as well, so a write-disabled repository
      // disables cut even when isReadOnly does not recognise the selection type.
      if (view.getSelectedRepo() != null && view.getSelectedRepo().isWriteEnabled() == false) {
        action.setEnabled(false);
        return;
      }
      // Enablement in the navigator follows the delete rules.
      NavigatorManager.getInstance().deleteSelectionChanged(action, selection);
    } else if (part instanceof WPEditor) {
      if (((WPEditor)part).canCut())
        action.setEnabled(true);
      else
        action.setEnabled(false);
    } else {
      action.setEnabled(false);
    }
  }

}
