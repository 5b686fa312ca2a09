/*
 * Supplies cell text for the filter viewer by matching the requested column against the section's
 * two static columns and reading the row's FilterData. No images are shown, and listener
 * registration is ignored.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.swt.graphics.Image;

class ColumnFilterUILabelProvider extends XViewerLabelProvider {

   ColumnFilterUILabelProvider(XViewer xviewer) {
      super(xviewer);
   }

   @Override
   public String getColumnText(Object element, XViewerColumn column, int columnIndex) throws Exception {
      FilterData filterData = (FilterData) element;
      // Columns are compared with equals against the shared constants, so any other column gets
      // null text.
      if (column.equals(ColumnFilterCustomUISection.COLUMN_NAME)) return filterData.getName();
      if (column.equals(ColumnFilterCustomUISection.COLUMN_FILTER_VALUE)) return filterData.getFilterText();
      return null;
   }

   @Override
   public Image getColumnImage(Object element, XViewerColumn column, int columnIndex) throws Exception {
      return null;
   }

   @Override
   public void addListener(ILabelProviderListener listener) {
   }

   @Override
   public void dispose() {
   }

   @Override
   public boolean isLabelProperty(Object element, String property) {
      // Only the filter value counts as affecting the label, which lets viewer.update with that
      // property redraw the row after an edit.
      if (property.equals(ColumnFilterCustomUISection.COLUMN_FILTER_VALUE.getId())) return true;
      return false;
   }

   @Override
   public void removeListener(ILabelProviderListener listener) {
   }

}
