/*
 * Action that restores the table of the current editor: run locates it with the inherited
 * findEditor and, when one is found, casts it to WPEditor and calls restoreTable(false). Icons
 * come from the shared WPImageCache and texts from TextFactory keys, and enablement on a selection
 * change is left to WPEditorAction.setEnabled.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class WPEditorRestore extends WPEditorAction
    implements IWorkbenchWindowActionDelegate, IEditorActionDelegate, IAction {

  private static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorRestore";

  public ImageDescriptor getDisabledImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("unsort_disabled.gif");
  }

  public ImageDescriptor getHoverImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("unsort.gif");
  }

  public String getId() {
    return ID;
  }

  public ImageDescriptor getImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("unsort.gif");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.action.IAction#getText()
   */
  @Override
  public String getText() {
    return TextFactory.getText("WPEditorRestore.label");
  }

  public String getToolTipText() {
    return TextFactory.getText("WPEditorRestore.tip");
  }

  @Override
  public void run() {
    findEditor();
    // With no editor found the action quietly does nothing.
    if (_editor == null) {
      return;
    }
    // findEditor must leave a WPEditor here; any other editor type makes this cast throw
    // ClassCastException.
    WPEditor editor = (WPEditor) _editor;
    editor.restoreTable(false);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    WPEditorAction.setEnabled(action, selection, false);
  }

}
