/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.UUID;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * One customization of a viewer: its name and id, the columns, the sorting, the text filter and
 * the column filters. It is saved as XML; subclasses add sections of their own to it.
 */
public class CustomizeData {

   private String name = "";
   private String guid = UUID.randomUUID().toString();
   private String filterText = "";
   private final ColumnData columnData = new ColumnData();
   private final SortingData sortingData = new SortingData();
   private final ColumnFilterData columnFilterData = new ColumnFilterData();

   public CustomizeData() {
   }

   public CustomizeData(String xml) {
      setFromXml(xml);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getGuid() {
      return guid;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }

   /**
    * @return the regular expression a row must match in one of its shown columns; empty for none
    */
   public String getFilterText() {
      return filterText;
   }

   public void setFilterText(String filterText) {
      this.filterText = filterText == null ? "" : filterText;
   }

   public ColumnData getColumnData() {
      return columnData;
   }

   public SortingData getSortingData() {
      return sortingData;
   }

   public ColumnFilterData getColumnFilterData() {
      return columnFilterData;
   }

   /**
    * @param single true for one customization alone, as written to its own file
    */
   public String getXml(boolean single) {
      StringBuffer buf = new StringBuffer("<XViewerCustomization>");
      getXmlSections(single, buf);
      buf.append("</XViewerCustomization>");
      return buf.toString();
   }

   /**
    * Appends the sections of the customization to the XML.
    */
   protected void getXmlSections(boolean single, StringBuffer buf) {
      buf.append(XmlUtil.element("xvName", name));
      buf.append(XmlUtil.element("xvGuid", guid));
      buf.append(XmlUtil.element("xvFilter", filterText));
      buf.append(columnData.getXml());
      buf.append(sortingData.getXml());
      buf.append(columnFilterData.getXml());
   }

   public void setFromXml(String xml) {
      name = unescaped(xml, "xvName", "");
      guid = unescaped(xml, "xvGuid", guid);
      filterText = unescaped(xml, "xvFilter", "");
      columnData.setFromXml(xml);
      sortingData.setFromXml(xml);
      columnFilterData.setFromXml(xml);
   }

   private static String unescaped(String xml, String tag, String otherwise) {
      String data = XmlUtil.getTagData(xml, tag);
      return data == null ? otherwise : XmlUtil.unescape(data);
   }

   /**
    * Takes the name, columns, sorting and filters of the other customization; the id stays.
    */
   public void importDataFrom(CustomizeData otherData) {
      name = otherData.name;
      filterText = otherData.filterText;
      columnData.getColumns().clear();
      for (XViewerColumn col : otherData.columnData.getColumns()) {
         columnData.getColumns().add(col.copy());
      }
      sortingData.clear();
      for (String id : otherData.sortingData.getSortingIds()) {
         sortingData.addSortingName(id);
      }
      columnFilterData.clear();
      for (String id : otherData.columnFilterData.getColIds()) {
         columnFilterData.setFilterText(id, otherData.columnFilterData.getFilterText(id));
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof CustomizeData && ((CustomizeData) obj).guid.equals(guid);
   }

   @Override
   public int hashCode() {
      return guid.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
