/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.nebula.widgets.xviewer.customize.SortingData;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree viewer whose columns, sorting and filters come from a customization the user can change
 * in a dialog, save, and pick again later. Clicking a column header sorts by that column, a second
 * click reverses the order.
 */
public class XViewer extends TreeViewer {

   private final IXViewerFactory factory;
   private final CustomizeManager customizeMgr;
   private final XViewerTextFilter textFilter;
   private final MenuManager menuManager = new MenuManager();
   private XViewerColumn rightClickedColumn;

   public XViewer(Composite parent, int style, IXViewerFactory factory) {
      super(parent, style);
      this.factory = factory;
      CustomizeManager mgr;
      try {
         mgr = initializeCustomizeManager(factory);
      } catch (XViewerException ex) {
         XViewerLog.log(XViewer.class, Level.SEVERE, ex);
         mgr = newDefaultManager(factory);
      }
      customizeMgr = mgr;
      getTree().setHeaderVisible(factory.isHeaderBarAvailable());
      getTree().setMenu(menuManager.createContextMenu(getTree()));
      getTree().addMouseListener(new MouseAdapter() {
         @Override
         public void mouseDown(MouseEvent e) {
            rightClickedColumn = columnAt(new Point(e.x, e.y));
         }
      });
      factory.getXViewerCustomMenu().init(this);
      textFilter = getXViewerTextFilter();
      addFilter(textFilter);
      applyCustomization();
   }

   private CustomizeManager newDefaultManager(IXViewerFactory factory) {
      // a factory whose store failed still shows its table default
      try {
         return new CustomizeManager(this, new XViewerFactory(factory.getNamespace()) {
            {
               registerColumns(factory.getDefaultColumns().toArray(new XViewerColumn[0]));
            }
         });
      } catch (XViewerException ex) {
         throw new IllegalStateException(ex);
      }
   }

   protected CustomizeManager initializeCustomizeManager(IXViewerFactory xViewerFactory) throws XViewerException {
      return new CustomizeManager(this, xViewerFactory);
   }

   public XViewerTextFilter getXViewerTextFilter() {
      return new XViewerTextFilter(this);
   }

   public XViewerCustomizeDialog createCustomizeDialog() {
      return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[] {
         new ColumnsCustomUISection(),
         new SortCustomUISection(),
         new FilterCustomUISection(),
         new ColumnFilterCustomUISection()});
   }

   public CustomizeManager getCustomizeMgr() {
      return customizeMgr;
   }

   public IXViewerFactory getXViewerFactory() {
      return factory;
   }

   public MenuManager getMenuManager() {
      return menuManager;
   }

   public void addCustomizeManagerListener(CustomizeManagerListener listener) {
      customizeMgr.addCustomizeManagerListener(listener);
   }

   public void removeCustomizeManagerListener(CustomizeManagerListener listener) {
      customizeMgr.removeCustomizeManagerListener(listener);
   }

   @Override
   public Control getControl() {
      return getTree();
   }

   /**
    * @return whether the tooltip that tells all rows are filtered out is shown in red
    */
   protected boolean showAllItemsFilteredMessageInRed() {
      return true;
   }

   /**
    * @return the column whose header or cell was last pressed, or null
    */
   public XViewerColumn getRightClickedColumn() {
      return rightClickedColumn;
   }

   private XViewerColumn columnAt(Point point) {
      TreeItem item = getTree().getItem(point);
      List<XViewerColumn> shown = customizeMgr.getCurrentVisibleTableColumns();
      for (int i = 0; item != null && i < getTree().getColumnCount() && i < shown.size(); i++) {
         if (item.getBounds(i).contains(point)) {
            return shown.get(i);
         }
      }
      return null;
   }

   /**
    * @return the element's text in the tree column, empty when there is none
    */
   public String getColumnText(Object element, int columnNum) {
      IBaseLabelProvider provider = getLabelProvider();
      if (columnNum < 0 || !(provider instanceof ITableLabelProvider)) {
         return "";
      }
      String text = ((ITableLabelProvider) provider).getColumnText(element, columnNum);
      return text == null ? "" : text;
   }

   /**
    * Rebuilds the tree's columns, sorting and filters from the current customization.
    */
   public void applyCustomization() {
      getTree().setRedraw(false);
      try {
         for (TreeColumn col : getTree().getColumns()) {
            col.dispose();
         }
         for (final XViewerColumn xCol : customizeMgr.getCurrentVisibleTableColumns()) {
            TreeColumn col = new TreeColumn(getTree(), xCol.getAlign());
            col.setText(xCol.getName());
            col.setWidth(xCol.getWidth());
            col.setToolTipText(xCol.getDescription());
            col.setMoveable(true);
            col.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  sortByHeader(xCol);
               }
            });
         }
         textFilter.update();
         List<String> sorting = customizeMgr.getCurrentCustData().getSortingData().getSortingIds();
         setComparator(sorting.isEmpty() ? null : new XViewerSorter());
         if (getContentProvider() != null && getInput() != null) {
            refresh();
         }
         updateFilteredTooltip();
      } finally {
         getTree().setRedraw(true);
      }
   }

   private void updateFilteredTooltip() {
      if (!factory.isLoadedStatusLabelAvailable()) {
         return;
      }
      CustomizeData data = customizeMgr.getCurrentCustData();
      boolean filtered = data.getFilterText().length() > 0 || !data.getColumnFilterData().getColIds().isEmpty();
      boolean empty = getTree().getItemCount() == 0 && getInput() != null;
      getTree().setToolTipText(filtered && empty ? "All rows are filtered out" : null);
      if (showAllItemsFilteredMessageInRed() && filtered && empty) {
         getTree().setForeground(getTree().getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_RED));
      } else {
         getTree().setForeground(null);
      }
   }

   /**
    * Sorts by the column alone; clicking the column already sorted by alone reverses its order.
    */
   private void sortByHeader(XViewerColumn column) {
      CustomizeData data = customizeMgr.generateCustDataFromTable();
      SortingData sorting = data.getSortingData();
      XViewerColumn col = data.getColumnData().getXColumn(column.getId());
      if (sorting.getSortingIds().size() == 1 && sorting.getSortingIds().get(0).equals(column.getId())) {
         col.setSortForward(!col.isSortForward());
      }
      sorting.clear();
      sorting.addSortingName(column.getId());
      customizeMgr.loadCustomization(data);
   }

   /**
    * Orders the rows by the customization's sorting columns, each by its comparator or its text.
    */
   private class XViewerSorter extends ViewerComparator {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
         for (String id : customizeMgr.getCurrentCustData().getSortingData().getSortingIds()) {
            XViewerColumn col = customizeMgr.getCurrentTableColumn(id);
            if (col == null) {
               continue;
            }
            int result;
            if (col.getComparator() != null) {
               result = col.getComparator().compare(e1, e2);
            } else {
               result = compareText(col, text(e1, col), text(e2, col));
            }
            if (result != 0) {
               return col.isSortForward() ? result : -result;
            }
         }
         return 0;
      }

      private String text(Object element, XViewerColumn col) {
         IBaseLabelProvider provider = getLabelProvider();
         if (provider instanceof XViewerLabelProvider) {
            try {
               String text = ((XViewerLabelProvider) provider).getColumnText(element, col,
                  customizeMgr.getColumnNumFromXViewerColumn(col));
               return text == null ? "" : text;
            } catch (Exception ex) {
               return "";
            }
         }
         return getColumnText(element, customizeMgr.getColumnNumFromXViewerColumn(col));
      }

      private int compareText(XViewerColumn col, String t1, String t2) {
         if (col.getSortDataType() == XViewerColumn.SortDataType.Integer
            || col.getSortDataType() == XViewerColumn.SortDataType.Float) {
            try {
               return Double.compare(Double.parseDouble(t1), Double.parseDouble(t2));
            } catch (NumberFormatException ex) {
               // not numbers: compared as text below
            }
         }
         return t1.compareToIgnoreCase(t2);
      }
   }
}
