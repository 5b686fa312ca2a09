/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * The filter text of each filtered column, by column id.
 */
public class ColumnFilterData {

   private final Map<String, String> colIdToText = new LinkedHashMap<String, String>();

   /**
    * @return the column's filter text, or null when the column is not filtered
    */
   public String getFilterText(String colId) {
      return colIdToText.get(colId);
   }

   public void setFilterText(String colId, String text) {
      colIdToText.put(colId, text);
   }

   public void removeFilterText(String colId) {
      colIdToText.remove(colId);
   }

   public Set<String> getColIds() {
      return colIdToText.keySet();
   }

   public void clear() {
      colIdToText.clear();
   }

   String getXml() {
      StringBuilder buf = new StringBuilder();
      for (Map.Entry<String, String> e : colIdToText.entrySet()) {
         buf.append("<xvColFilter>");
         buf.append(XmlUtil.element("xvColFilterId", e.getKey()));
         buf.append(XmlUtil.element("xvColFilterText", e.getValue()));
         buf.append("</xvColFilter>");
      }
      return buf.toString();
   }

   void setFromXml(String xml) {
      colIdToText.clear();
      for (String f : XmlUtil.getTagDataList(xml, "xvColFilter")) {
         colIdToText.put(XmlUtil.unescape(XmlUtil.getTagData(f, "xvColFilterId")),
            XmlUtil.unescape(XmlUtil.getTagData(f, "xvColFilterText")));
      }
   }
}
