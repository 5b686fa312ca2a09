/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

/**
 * A row of the sorting section: a column, whether rows are sorted by it and in which order. Rows
 * are equal when their column ids are.
 */
class SortData {

   private final String id;
   private final String name;
   private boolean sort;
   private boolean ascending;
   private boolean visible;

   SortData(String id, String name, boolean sort, boolean ascending, boolean visible) {
      this.id = id;
      this.name = name;
      this.sort = sort;
      this.ascending = ascending;
      this.visible = visible;
   }

   String getId() {
      return id;
   }

   String getName() {
      return name;
   }

   boolean isSort() {
      return sort;
   }

   void setSort(boolean sort) {
      this.sort = sort;
   }

   boolean isAscending() {
      return ascending;
   }

   void setAscending(boolean ascending) {
      this.ascending = ascending;
   }

   boolean isVisible() {
      return visible;
   }

   void setVisible(boolean visible) {
      this.visible = visible;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof SortData && ((SortData) obj).id.equals(id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }
}
