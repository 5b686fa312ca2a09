/*
 * Action that reverts the current editor: both run entry points locate the editor with the
 * inherited findEditor and, if one is found, cast it to WPEditor and call handleRevert. Images and
 * texts come from WPImageCache and TextFactory, and enablement follows WPEditorAction.setEnabled
 * as in the restore action.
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

/**
 * This action handles revert from the editor.
 */
public class WPEditorRevert extends WPEditorAction
    implements IWorkbenchWindowActionDelegate, IEditorActionDelegate, IAction {

  private static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorRevert";

  /**
   * Run the IAction.
   */
  @Override
  public void run(IAction action) {
    // The action argument is not used; this path does exactly what run() below does, so both
    // callers get the same revert.
    findEditor();
    if (_editor == null) {
      return;
    }
    // The cast requires findEditor to have found a WPEditor; another editor type throws
    // ClassCastException.
    WPEditor editor = (WPEditor) _editor;
    editor.handleRevert();
  }

  public ImageDescriptor getDisabledImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("revert_disabled.gif");
  }

  public ImageDescriptor getHoverImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("revert.gif");
  }

  public String getId() {
    return ID;
  }

  public ImageDescriptor getImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("revert.gif");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.action.IAction#getText()
   */
  @Override
  public String getText() {
    return TextFactory.getText("WPEditorRevert.label");
  }

  public String getToolTipText() {
    return TextFactory.getText("WPEditorRevert.tip");
  }

  @Override
  public void run() {
    findEditor();
    if (_editor == null) {
      return;
    }
    WPEditor editor = (WPEditor) _editor;
    editor.handleRevert();
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Passes false to the shared enablement helper, as the restore action does.
    WPEditorAction.setEnabled(action, selection, false);
  }
}
