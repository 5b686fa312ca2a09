/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.logging.Level;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider of an XViewer: subclasses answer per XViewerColumn, whichever tree column it is
 * shown in.
 */
public abstract class XViewerLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

   private final XViewer viewer;

   public XViewerLabelProvider(XViewer viewer) {
      this.viewer = viewer;
   }

   public abstract String getColumnText(Object element, XViewerColumn column, int columnIndex) throws Exception;

   public abstract Image getColumnImage(Object element, XViewerColumn column, int columnIndex) throws Exception;

   /** @return the element's text color in the column, null for the default */
   public Color getForeground(Object element, XViewerColumn column, int columnIndex) {
      return null;
   }

   /** @return the element's background in the column, null for the default */
   public Color getBackground(Object element, XViewerColumn column, int columnIndex) {
      return null;
   }

   private XViewerColumn column(int columnIndex) {
      java.util.List<XViewerColumn> shown = viewer.getCustomizeMgr().getCurrentVisibleTableColumns();
      return columnIndex >= 0 && columnIndex < shown.size() ? shown.get(columnIndex) : null;
   }

   /**
    * The text of the element in the tree column; a failure shows as the exception's text.
    */
   @Override
   public String getColumnText(Object element, int columnIndex) {
      XViewerColumn col = column(columnIndex);
      if (col == null) {
         return "";
      }
      try {
         String text = getColumnText(element, col, columnIndex);
         return text == null ? "" : text;
      } catch (Exception ex) {
         XViewerLog.log(XViewerLabelProvider.class, Level.WARNING, ex);
         return "Exception: " + ex.getLocalizedMessage();
      }
   }

   @Override
   public Image getColumnImage(Object element, int columnIndex) {
      XViewerColumn col = column(columnIndex);
      if (col == null) {
         return null;
      }
      try {
         return getColumnImage(element, col, columnIndex);
      } catch (Exception ex) {
         XViewerLog.log(XViewerLabelProvider.class, Level.WARNING, ex);
         return null;
      }
   }

   @Override
   public Color getForeground(Object element, int columnIndex) {
      XViewerColumn col = column(columnIndex);
      return col == null ? null : getForeground(element, col, columnIndex);
   }

   @Override
   public Color getBackground(Object element, int columnIndex) {
      XViewerColumn col = column(columnIndex);
      return col == null ? null : getBackground(element, col, columnIndex);
   }
}
