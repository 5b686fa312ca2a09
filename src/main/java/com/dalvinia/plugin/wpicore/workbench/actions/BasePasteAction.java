/*
 * Paste action that forwards to the navigator view's paste handler when it is the active part, or
 * to a WPEditor's paste. Enablement is refused when the application is busy, when the selection's
 * repository is read-only, or when the navigator's selected repository is write-disabled.
 */
package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class BasePasteAction extends BaseAction {

  public BasePasteAction() {
    super();
    init();
  }

  public BasePasteAction(String text, int style) {
    super(text, style);
    init();
  }
  
  private void init() {
    setId("com.dalvinia.plugin.wpicore.workbench.actions.BasePasteAction");
  }

  public void run(IAction action) {
    // Needs _window with an active page; the part active at run time decides the target, not the
    // part seen at the last selection change.
    IWorkbenchPart part = _window.getActivePage().getActivePart();
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      navigator.handlePaste();
    } else if (part instanceof WPEditor) {
      ((WPEditor)part).paste();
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
    if (!canEnable() || isReadOnly(selection)) {
      action.setEnabled(false);
      return;
    }
    NavigatorView navigator = NavigatorManager.getInstance().findOpenNavigatorView();
    if (navigator != null && part == navigator) {
      NavigatorView view = navigator;
      if (view.getSelectedRepo() != null && view.getSelectedRepo().isWriteEnabled() == false) {
        action.setEnabled(false);
        return;
      }
      // The navigator must first report that pasting is allowed before the selection-based rules
      // are applied.
      if (navigator.pasteAllowed())
        NavigatorManager.getInstance().enableAction(action, selection, true, false, false, false, false);
    } else if (part instanceof WPEditor) {
      // The editor's own canPaste result sets the state directly.
      action.setEnabled(((WPEditor)part).canPaste());
    } else {
      action.setEnabled(false);
    }
  }
}
