/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Holds the customization a viewer shows, loads another one into it, and saves and deletes
 * customizations in the factory's store.
 */
public class CustomizeManager {

   protected final XViewer xViewer;
   protected final IXViewerFactory xViewerFactory;
   protected CustomizeData currentCustData;
   /** True while a customization is being loaded. */
   protected boolean loading;
   private final List<CustomizeManagerListener> listeners = new ArrayList<CustomizeManagerListener>();

   /**
    * Starts with the user's default customization from the store, else the table default.
    */
   public CustomizeManager(XViewer xViewer, IXViewerFactory factory) throws XViewerException {
      this.xViewer = xViewer;
      this.xViewerFactory = factory;
      CustomizeData initial = null;
      IXViewerCustomizations store = factory.getXViewerCustomizations();
      if (store != null && store.isCustomizationPersistAvailable()) {
         initial = store.getUserDefaultCustData();
      }
      currentCustData = resolveColumns(initial == null ? factory.getDefaultTableCustomizeData() : initial);
   }

   /**
    * Gives the customization's columns the factory's titles, alignment, sorting and tooltips,
    * keeping their order, width and visibility; the factory's columns it lacks are added hidden.
    */
   private CustomizeData resolveColumns(CustomizeData data) {
      List<XViewerColumn> resolved = new ArrayList<XViewerColumn>();
      for (XViewerColumn col : data.getColumnData().getColumns()) {
         XViewerColumn def = xViewerFactory.getDefaultXViewerColumn(col.getId());
         if (def == null) {
            continue;
         }
         XViewerColumn copy = def.copy();
         copy.setWidth(col.getWidth());
         copy.setShow(col.isShow());
         copy.setSortForward(col.isSortForward());
         resolved.add(copy);
      }
      for (XViewerColumn def : xViewerFactory.getDefaultColumns()) {
         if (!resolved.contains(def)) {
            XViewerColumn copy = def.copy();
            copy.setShow(false);
            resolved.add(copy);
         }
      }
      data.getColumnData().setColumns(resolved);
      return data;
   }

   public CustomizeData getCurrentCustData() {
      return currentCustData;
   }

   /**
    * @return the customization the viewer shows
    */
   public CustomizeData getCurrentCustomization() {
      return currentCustData;
   }

   /**
    * Shows the customization in the viewer: its columns, sorting and filters.
    */
   public void loadCustomization(CustomizeData custData) {
      loading = true;
      try {
         currentCustData = resolveColumns(custData);
         xViewer.applyCustomization();
      } finally {
         loading = false;
      }
   }

   public boolean isLoading() {
      return loading;
   }

   /**
    * @return a new customization holding what the viewer shows now, with the columns' current
    *         widths
    */
   public CustomizeData generateCustDataFromTable() {
      CustomizeData data = xViewerFactory.createCustomizeData();
      data.importDataFrom(currentCustData);
      TreeColumn[] treeColumns = xViewer.getTree().getColumns();
      for (XViewerColumn col : data.getColumnData().getColumns()) {
         int index = getColumnNumFromXViewerColumn(col);
         if (index >= 0 && index < treeColumns.length) {
            col.setWidth(treeColumns[index].getWidth());
         }
      }
      return data;
   }

   public List<CustomizeData> getSavedCustDatas() throws Exception {
      IXViewerCustomizations store = xViewerFactory.getXViewerCustomizations();
      if (store == null) {
         return new ArrayList<CustomizeData>();
      }
      return store.getSavedCustDatas();
   }

   public CustomizeData getTableDefaultCustData() {
      return xViewerFactory.getDefaultTableCustomizeData();
   }

   public IXViewerCustomizations getCustomizations() {
      return xViewerFactory.getXViewerCustomizations();
   }

   public void saveCustomization(CustomizeData data) throws Exception {
      getCustomizations().saveCustomization(data);
      for (CustomizeManagerListener l : new ArrayList<CustomizeManagerListener>(listeners)) {
         l.customizationSaved(data);
      }
   }

   public void deleteCustomization(CustomizeData data) throws Exception {
      getCustomizations().deleteCustomization(data);
      for (CustomizeManagerListener l : new ArrayList<CustomizeManagerListener>(listeners)) {
         l.customizationRemoved(data);
      }
   }

   public void addCustomizeManagerListener(CustomizeManagerListener listener) {
      listeners.add(listener);
   }

   public void removeCustomizeManagerListener(CustomizeManagerListener listener) {
      listeners.remove(listener);
   }

   /**
    * Opens the viewer's customize dialog.
    */
   public void handleTableCustomization() {
      xViewer.createCustomizeDialog().open();
   }

   /**
    * @return every column of the current customization, shown or not, in order
    */
   public List<XViewerColumn> getCurrentTableColumns() {
      return currentCustData.getColumnData().getColumns();
   }

   public XViewerColumn getCurrentTableColumn(String colId) {
      return currentCustData.getColumnData().getXColumn(colId);
   }

   /**
    * @return the shown columns, in the order of the tree's columns
    */
   public List<XViewerColumn> getCurrentVisibleTableColumns() {
      List<XViewerColumn> shown = new ArrayList<XViewerColumn>();
      for (XViewerColumn col : getCurrentTableColumns()) {
         if (col.isShow()) {
            shown.add(col);
         }
      }
      return shown;
   }

   /**
    * @return the index of the column among the tree's columns, or -1 when it is hidden
    */
   public int getColumnNumFromXViewerColumn(XViewerColumn column) {
      return getCurrentVisibleTableColumns().indexOf(column);
   }

   public ColumnFilterData getColumnFilterData() {
      return currentCustData.getColumnFilterData();
   }
}
