/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;
import org.eclipse.swt.SWT;

/**
 * The columns of a customization, in display order, with their widths and visibility.
 */
public class ColumnData {

   private final List<XViewerColumn> columns = new ArrayList<XViewerColumn>();

   public List<XViewerColumn> getColumns() {
      return columns;
   }

   public void setColumns(List<XViewerColumn> newColumns) {
      columns.clear();
      columns.addAll(newColumns);
   }

   /**
    * @return the column with the id, or null when the customization has none
    */
   public XViewerColumn getXColumn(String id) {
      for (XViewerColumn col : columns) {
         if (col.getId().equals(id)) {
            return col;
         }
      }
      return null;
   }

   String getXml() {
      StringBuilder buf = new StringBuilder();
      for (XViewerColumn col : columns) {
         buf.append("<xvCol>");
         buf.append(XmlUtil.element("xvColId", col.getId()));
         buf.append(XmlUtil.element("xvColName", col.getName()));
         buf.append(XmlUtil.element("xvWidth", String.valueOf(col.getWidth())));
         buf.append(XmlUtil.element("xvShow", String.valueOf(col.isShow())));
         buf.append(XmlUtil.element("xvForward", String.valueOf(col.isSortForward())));
         buf.append("</xvCol>");
      }
      return buf.toString();
   }

   void setFromXml(String xml) {
      columns.clear();
      for (String colXml : XmlUtil.getTagDataList(xml, "xvCol")) {
         XViewerColumn col = new XViewerColumn(XmlUtil.unescape(XmlUtil.getTagData(colXml, "xvColId")),
            XmlUtil.unescape(XmlUtil.getTagData(colXml, "xvColName")),
            Integer.parseInt(XmlUtil.getTagData(colXml, "xvWidth")), SWT.LEFT,
            Boolean.parseBoolean(XmlUtil.getTagData(colXml, "xvShow")), XViewerColumn.SortDataType.String, false, "");
         col.setSortForward(Boolean.parseBoolean(XmlUtil.getTagData(colXml, "xvForward")));
         columns.add(col);
      }
   }
}
