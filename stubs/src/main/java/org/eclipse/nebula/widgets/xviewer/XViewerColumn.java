/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.Comparator;

/**
 * A column an XViewer can show: its id, title, width, alignment, whether it is shown, how it
 * sorts and its tooltip. Columns are equal when their ids are.
 */
public class XViewerColumn {

   /** How a column's text is compared when sorting by it. */
   public enum SortDataType {
      String,
      Integer,
      Float
   }

   private final String id;
   private String name;
   private int width;
   private int align;
   private boolean show;
   private SortDataType sortDataType;
   private final boolean multiColumnEditable;
   private String description;
   private boolean sortForward = true;
   private Comparator<Object> comparator;

   public XViewerColumn(String id, String name, int width, int align, boolean show, SortDataType sortDataType,
         boolean multiColumnEditable, String description) {
      this.id = id;
      this.name = name;
      this.width = width;
      this.align = align;
      this.show = show;
      this.sortDataType = sortDataType;
      this.multiColumnEditable = multiColumnEditable;
      this.description = description;
   }

   /**
    * @return a column with the same settings, for another customization to change
    */
   public XViewerColumn copy() {
      XViewerColumn col = new XViewerColumn(id, name, width, align, show, sortDataType, multiColumnEditable, description);
      col.sortForward = sortForward;
      col.comparator = comparator;
      return col;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public int getWidth() {
      return width;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public int getAlign() {
      return align;
   }

   public boolean isShow() {
      return show;
   }

   public void setShow(boolean show) {
      this.show = show;
   }

   public SortDataType getSortDataType() {
      return sortDataType;
   }

   public void setSortDataType(SortDataType sortDataType) {
      this.sortDataType = sortDataType;
   }

   public boolean isMultiColumnEditable() {
      return multiColumnEditable;
   }

   public String getDescription() {
      return description;
   }

   public boolean isSortForward() {
      return sortForward;
   }

   public void setSortForward(boolean sortForward) {
      this.sortForward = sortForward;
   }

   /**
    * @return the comparator of the rows' elements, or null when rows compare by their text
    */
   public Comparator<Object> getComparator() {
      return comparator;
   }

   public void setComparator(Comparator<Object> comparator) {
      this.comparator = comparator;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof XViewerColumn && ((XViewerColumn) obj).id.equals(id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
