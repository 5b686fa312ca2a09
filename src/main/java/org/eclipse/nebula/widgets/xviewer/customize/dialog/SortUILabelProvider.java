/*
 * Produces the cell text for the sort table. The name column shows the column's name, the sort
 * column shows a localized sorted or not-sorted label, and the order column shows ascending or
 * descending only for sorted rows. No images are supplied. Only the SORT and ORDER properties
 * count as label-affecting, which lets the section's cell modifier refresh a row after a toggle.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.swt.graphics.Image;

/**
 * LabelProvider for sort data viewer table.
 */
class SortUILabelProvider extends XViewerLabelProvider {
   SortUILabelProvider(XViewer xViewer) {
      super(xViewer);
   }

   /**
    * Returns the column text for the specified element and column.
    *
    * @see org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider#getColumnText(java.lang.Object,
    *      org.eclipse.nebula.widgets.xviewer.XViewerColumn, int)
    */
   @Override
   public String getColumnText(Object element, XViewerColumn colDef, int columnIndex) throws Exception {
      SortData data = (SortData) element;
      // Columns are identified by equals against the static column definitions in
      // SortCustomUISection, not by index.
      if (colDef.equals(SortCustomUISection.COLUMN_NAME)) {
         return data.getName();
      } else if (colDef.equals(SortCustomUISection.COLUMN_SORT)) {
         if (data.isSort()) {
            return XViewerText.get("sort.true");
         } else {
            return XViewerText.get("sort.false");
         }
      } else if (colDef.equals(SortCustomUISection.COLUMN_ORDER)) {
         // Order text depends on the sort flag as well. For example, sort false with ascending
         // false yields an empty cell, and sort true with ascending false yields the descending
         // label.
         if (data.isSort()) {
            if (data.isAscending()) {
               return XViewerText.get("order.asc");
            } else {
               return XViewerText.get("order.desc");
            }
         } else {
            return "";
         }
      } else {
         // Any column other than the three section columns has no text.
         return null;
      }
   }

   @Override
   public Image getColumnImage(Object element, XViewerColumn colDef, int columnIndex) throws Exception {
      return null;
   }

   /**
    * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
    */
   @Override
   public void dispose() {
      // do nothing
   }

   /**
    * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
    */
   @Override
   public boolean isLabelProperty(Object element, String property) {
      // NAME is excluded because the cell modifier never changes a row's name, so an update naming
      // only that property does not relabel the row.
      if (property.equals(SortCustomUISection.COLUMN_SORT.getId()) || property.equals(SortCustomUISection.COLUMN_ORDER.getId())) {
         return true;
      }
      return false;
   }

   /**
    * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
    */
   @Override
   public void addListener(ILabelProviderListener listener) {
      // do nothing
   }

   /**
    * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
    */
   @Override
   public void removeListener(ILabelProviderListener listener) {
      // do nothing
   }
}
