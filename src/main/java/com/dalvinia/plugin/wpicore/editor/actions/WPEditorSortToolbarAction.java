/*
 * Toolbar drop-down action for sorting the editor: getStyle marks it AS_DROP_DOWN_MENU, so the
 * button shows a menu supplied by getMenuCreator, which lazily builds one
 * WPEditorSortToolbarActionDelegate and reuses it for both getMenu overloads and for dispose. The
 * button itself does nothing when run; sorting and restoring happen only through the delegate's
 * menu items. Text, tooltip and icons are fixed, since every setter ignores its argument.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * This is the sort dropdown from the editor.
 */
public class WPEditorSortToolbarAction
    implements IAction, IWorkbenchWindowPulldownDelegate2 {

  /**
   * Null until a menu is first requested; dispose checks for that case.
   */
  private WPEditorSortToolbarActionDelegate delegate;

  private static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorToolbarAction";


  /**
   * The editor argument is ignored; the delegate finds the active editor itself whenever the menu
   * is shown.
   */
  public WPEditorSortToolbarAction(WPEditor wptEditor) {
  }

  /**
   * Constructor for WPEditorSortToolbarAction.
   */
  public WPEditorSortToolbarAction() {}

  /**
   * Pressing the button directly has no effect; only the menu items act.
   */
  @Override
  public void runWithEvent(Event event) {};

  @Override
  public void run(IAction action) {}

  /**
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   */
  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    WPEditorAction.setEnabled(action, selection, false);
  }

  @Override
  public void setChecked(boolean checked) {}

  /**
   * Listeners are discarded; with all setters empty, no property of this action ever changes, so
   * there is nothing to report.
   */
  @Override
  public void addPropertyChangeListener(IPropertyChangeListener listener) {}

  @Override
  public int getAccelerator() {
    return 0;
  }

  @Override
  public String getActionDefinitionId() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public ImageDescriptor getDisabledImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("case_sort-disabled.gif");
  }

  @Override
  public HelpListener getHelpListener() {
    return null;
  }

  @Override
  public ImageDescriptor getHoverImageDescriptor() {
    // The hover state reuses the normal icon.
    return getImageDescriptor();
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return WPImageCache.getInstance().getImageDescriptor("case_sort.gif");
  }

  @Override
  public IMenuCreator getMenuCreator() {
    // Creating the delegate once keeps a single owner for the menu, so repeated calls return the
    // same menu creator.
    if (delegate == null) {
      delegate = new WPEditorSortToolbarActionDelegate();
    }
    return delegate;

  }

  @Override
  public int getStyle() {
    return IAction.AS_DROP_DOWN_MENU;
  }

  @Override
  public String getText() {
    return TextFactory.getText("Sort");
  }

  @Override
  public String getToolTipText() {
    return TextFactory.getText("WPEditorSortToolbar.tooltip");
  }

  @Override
  public boolean isChecked() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    // Enabled as a whole at all times; whether single menu items are enabled is decided by the
    // delegate from the editor's isEditable.
    return true;
  }

  @Override
  public void removePropertyChangeListener(IPropertyChangeListener listener) {}

  @Override
  public void run() {

  }

  @Override
  public void setAccelerator(int keycode) {

  }

  @Override
  public void setActionDefinitionId(String id) {

  }

  @Override
  public void setDescription(String text) {

  }

  @Override
  public void setDisabledImageDescriptor(ImageDescriptor newImage) {

  }

  @Override
  public void setEnabled(boolean enabled) {}

  @Override
  public void setHelpListener(HelpListener listener) {

  }

  @Override
  public void setHoverImageDescriptor(ImageDescriptor newImage) {}

  @Override
  public void setId(String id) {}

  @Override
  public void setImageDescriptor(ImageDescriptor newImage) {}

  @Override
  public void setMenuCreator(IMenuCreator creator) {}

  @Override
  public void setText(String text) {}

  @Override
  public void setToolTipText(String text) {}

  @Override
  public boolean isHandled() {
    return false;
  }

  @Override
  public Menu getMenu(Menu menu) {
    // Going through getMenuCreator rather than the field makes sure the delegate exists before it
    // is used.
    return getMenuCreator().getMenu(menu);


  }

  @Override
  public Menu getMenu(Control parent) {


    return getMenuCreator().getMenu(parent);

  }

  @Override
  public void dispose() {
    // The delegate, and the menu it holds, exist only if a menu was ever requested.
    if (delegate != null) {
      delegate.dispose();
    }
  }

  @Override
  public void init(IWorkbenchWindow window) {}

}
