/*
 * Builds the sort menu for the editor toolbar and keeps it in sortMenu. fillMenu hooks a listener
 * that, each time the menu is shown, disposes its items and calls createMenu to add fresh ones.
 * Only when the active editor is a WPEditor does createMenu add five sort actions, a separator and
 * a restore item, each enabled by the editor's isEditable.
 */
package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.internal.Workbench;

public class WPEditorSortToolbarActionDelegate
    implements IMenuCreator, IWorkbenchWindowPulldownDelegate2 {

  public Menu sortMenu;
  public WPEditor _editor;

  public WPEditorSortToolbarActionDelegate(WPEditor wptEditor) {
    _editor = wptEditor;
  }

  public WPEditorSortToolbarActionDelegate() {}

  /**
   * Only a listener is attached here, so a new menu holds no items until it is first shown.
   */
  public void fillMenu(Menu menu) {
    // Rebuild the items each time the menu is shown
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        Menu m = (Menu) e.widget;
        // Starting each showing empty keeps the enabled state in line with the editor active at
        // that moment.
        MenuItem items[] = m.getItems();
        for (int i = 0; i < items.length; i++) {
          MenuItem item = items[i];
          item.dispose();
        }
        createMenu(m);

      }
    });

  }

  public Menu createMenu(Menu menu) {
    boolean enabled;
    // With no active window or no active WPEditor nothing is added, so the menu shows empty after
    // the disposal in menuShown.
    if (Workbench.getInstance().getActiveWorkbenchWindow() != null) {
      IEditorPart currentEditor = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage()
          .getActiveEditor();
      if (null != currentEditor && currentEditor instanceof WPEditor) {
        WPEditor editor = (WPEditor) currentEditor;
        _editor = editor;
        enabled = editor.isEditable();
        List<IAction> actions = new ArrayList<IAction>();
        // The numbers are sort codes passed to WPEditor.sortBy; list order is menu order, so the
        // codes run 0, 1, 7, 3, 8 from top to bottom.
        actions.add(new WPEditorSortAction(0,
            TextFactory.getText("WPEditorSortToolbarDelegate.title"), enabled));
        actions.add(new WPEditorSortAction(1,
            TextFactory.getText("WPEditorSortToolbarDelegate.size"), enabled));
        actions.add(new WPEditorSortAction(7,
            TextFactory.getText("WPEditorSortToolbarDelegate.status"), enabled));
        actions.add(new WPEditorSortAction(3,
            TextFactory.getText("WPEditorSortToolbarDelegate.duration"), enabled));
        actions.add(new WPEditorSortAction(8,
            TextFactory.getText("WPEditorSortToolbarDelegate.url"), enabled));
        // Storing into an Action[] holds because each element is a WPEditorSortAction; any other
        // IAction kind would throw ArrayStoreException.
        IAction sltActions[] = actions.toArray(new Action[actions.size()]);

        for (int i = 0; i < sltActions.length; i++) {
          ActionContributionItem aci = new ActionContributionItem(sltActions[i]);
          // Index -1 appends, keeping the list order.
          aci.fill(menu, -1);
        }

        MenuItem mi = new MenuItem(menu, SWT.SEPARATOR);

        mi.setEnabled(false);

        mi = new MenuItem(menu, SWT.NONE);
        mi.addSelectionListener(new SelectionListener() {

          @Override
          public void widgetSelected(SelectionEvent e) {
            // A new restore action is made per click and passed itself as the IAction argument.
            WPEditorRestore action = new WPEditorRestore();
            action.run(action);
          }

          @Override
          public void widgetDefaultSelected(SelectionEvent e) {

          }
        });
        mi.setEnabled(enabled);
        mi.setText(TextFactory.getText("WPEditorRestore.label"));

      }
    }
    // Returns the field, not the menu argument; the menuShown listener ignores the result.
    return sortMenu;
  }

  @Override
  public void dispose() {
    if (sortMenu != null) {
      sortMenu.dispose();
      sortMenu = null;
    }
  }

  @Override
  public Menu getMenu(Control parent) {
    // Each toolbar request replaces the menu, disposing the old one first so it does not linger.
    if (sortMenu != null) {
      sortMenu.dispose();
    }
    sortMenu = new Menu(parent);
    fillMenu(sortMenu);
    return sortMenu;
  }

  @Override
  public Menu getMenu(Menu parent) {
    // The cascading form reuses the current menu unless there is none yet or it was disposed.
    if (sortMenu == null || sortMenu.isDisposed()) {
      sortMenu = new Menu(parent);
      fillMenu(sortMenu);
    }
    return sortMenu;
  }

  @Override
  public void init(IWorkbenchWindow window) {}

  @Override
  public void run(IAction action) {

  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {

  }



}
