/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * A factory with the registered columns, all shown by the table default, and no saved
 * customizations; subclasses add a store and choose the features.
 */
public abstract class XViewerFactory implements IXViewerFactory {

   private final String namespace;
   private final List<XViewerColumn> columns = new ArrayList<XViewerColumn>();

   public XViewerFactory(String namespace) {
      this.namespace = namespace;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   public void registerColumns(XViewerColumn... newColumns) {
      Collections.addAll(columns, newColumns);
   }

   @Override
   public List<XViewerColumn> getDefaultColumns() {
      return Collections.unmodifiableList(columns);
   }

   @Override
   public XViewerColumn getDefaultXViewerColumn(String id) {
      for (XViewerColumn col : columns) {
         if (col.getId().equals(id)) {
            return col;
         }
      }
      return null;
   }

   @Override
   public CustomizeData createCustomizeData() {
      return new CustomizeData();
   }

   /**
    * @return a new customization with copies of the registered columns, as registered
    */
   @Override
   public CustomizeData getDefaultTableCustomizeData() {
      CustomizeData data = createCustomizeData();
      data.setName(XViewerText.get("XViewerFactory.tableDefault"));
      for (XViewerColumn col : columns) {
         data.getColumnData().getColumns().add(col.copy());
      }
      return data;
   }

   @Override
   public IXViewerCustomizations getXViewerCustomizations() {
      return null;
   }

   @Override
   public XViewerCustomMenu getXViewerCustomMenu() {
      return new XViewerCustomMenu();
   }

   @Override
   public boolean isFilterUiAvailable() {
      return false;
   }

   @Override
   public boolean isHeaderBarAvailable() {
      return true;
   }

   @Override
   public boolean isSearchUiAvailable() {
      return false;
   }

   @Override
   public boolean isLoadedStatusLabelAvailable() {
      return false;
   }

   @Override
   public boolean isAdmin() {
      return false;
   }
}
