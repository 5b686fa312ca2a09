/*
 * Menu action that asks the active WPEditor to sort itself by the code given at construction; run
 * looks the editor up at call time, so it acts on whichever editor is active then.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

/**
 * This action sorts the active editor by the type sent in.
 */
public class WPEditorSortAction extends Action {
  /**
   * Sort code passed unchanged to WPEditor.sortBy.
   */
  private int type;

  public WPEditorSortAction(int type, String text) {
    super(text);
    this.type = type;
  }

  public WPEditorSortAction(int type, String text, boolean enabled) {
    super(text);
    this.type = type;
    this.setEnabled(enabled);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    IEditorPart currentEditor = WpiCore.getDefault().getWorkbench().getActiveWorkbenchWindow()
        .getActivePage().getActiveEditor();
    // Another editor kind, or no editor at all, leaves the action without effect.
    if (null != currentEditor && currentEditor instanceof WPEditor) {
      WPEditor editor = (WPEditor) currentEditor;
      editor.sortBy(type);
    }
  }
}
