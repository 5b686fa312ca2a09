/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;

/**
 * The viewer's context menu: customize the table, filter by the clicked column, clear the
 * filters and the sorting. Subclasses choose the entries in setupMenuForTable.
 */
public class XViewerCustomMenu {

   protected XViewer xViewer;
   protected Action tableProperties;
   protected Action filterByColumn;
   protected Action clearAllFilters;
   protected Action clearAllSorting;

   public XViewerCustomMenu() {
   }

   /**
    * Makes the actions and fills the viewer's menu each time it is shown.
    */
   public void init(XViewer viewer) {
      this.xViewer = viewer;
      setupActions();
      MenuManager menuManager = xViewer.getMenuManager();
      menuManager.setRemoveAllWhenShown(true);
      menuManager.addMenuListener(new IMenuListener() {
         @Override
         public void menuAboutToShow(IMenuManager manager) {
            setupMenuForTable();
         }
      });
   }

   protected void setupMenuForTable() {
      MenuManager menuManager = xViewer.getMenuManager();
      menuManager.add(tableProperties);
      menuManager.add(filterByColumn);
      menuManager.add(clearAllFilters);
      menuManager.add(clearAllSorting);
   }

   protected void setupActions() {
      tableProperties = new Action(XViewerText.get("XViewerCustomMenu.tableProperties")) {
         @Override
         public void run() {
            xViewer.getCustomizeMgr().handleTableCustomization();
         }
      };
      filterByColumn = new Action(XViewerText.get("XViewerCustomMenu.filterByColumn")) {
         @Override
         public void run() {
            XViewerColumn column = xViewer.getRightClickedColumn();
            if (column == null) {
               return;
            }
            CustomizeData data = xViewer.getCustomizeMgr().generateCustDataFromTable();
            String old = data.getColumnFilterData().getFilterText(column.getId());
            InputDialog dialog = new InputDialog(xViewer.getTree().getShell(), column.getName(),
               XViewerText.get("XViewerCustomMenu.filterByColumn.prompt"), old == null ? "" : old, null);
            if (dialog.open() != Window.OK) {
               return;
            }
            if (dialog.getValue().length() == 0) {
               data.getColumnFilterData().removeFilterText(column.getId());
            } else {
               data.getColumnFilterData().setFilterText(column.getId(), dialog.getValue());
            }
            xViewer.getCustomizeMgr().loadCustomization(data);
         }
      };
      clearAllFilters = new Action(XViewerText.get("XViewerCustomMenu.clearAllFilters")) {
         @Override
         public void run() {
            CustomizeData data = xViewer.getCustomizeMgr().generateCustDataFromTable();
            data.setFilterText("");
            data.getColumnFilterData().clear();
            xViewer.getCustomizeMgr().loadCustomization(data);
         }
      };
      clearAllSorting = new Action(XViewerText.get("XViewerCustomMenu.clearAllSorting")) {
         @Override
         public void run() {
            CustomizeData data = xViewer.getCustomizeMgr().generateCustDataFromTable();
            data.getSortingData().clear();
            xViewer.getCustomizeMgr().loadCustomization(data);
         }
      };
   }
}
