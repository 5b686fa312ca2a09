/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * The ids of the columns the rows are sorted by, the first one deciding first.
 */
public class SortingData {

   private final List<String> sortingIds = new ArrayList<String>();

   public List<String> getSortingIds() {
      return sortingIds;
   }

   /**
    * Adds the column after the ones already sorted by; a column already there stays where it is.
    */
   public void addSortingName(String id) {
      if (!sortingIds.contains(id)) {
         sortingIds.add(id);
      }
   }

   public void removeSortingName(String id) {
      sortingIds.remove(id);
   }

   public void clear() {
      sortingIds.clear();
   }

   String getXml() {
      StringBuilder buf = new StringBuilder();
      for (String id : sortingIds) {
         buf.append(XmlUtil.element("xvSortId", id));
      }
      return buf.toString();
   }

   void setFromXml(String xml) {
      sortingIds.clear();
      for (String id : XmlUtil.getTagDataList(xml, "xvSortId")) {
         sortingIds.add(XmlUtil.unescape(id));
      }
   }
}
