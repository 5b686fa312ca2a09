/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

/**
 * A row of the column filters section: a column and its filter text. Rows are equal when their
 * column ids are.
 */
class FilterData {

   private final String id;
   private final String name;
   private String filterText;
   private boolean visible;

   FilterData(String id, String name, String filterText, boolean visible) {
      this.id = id;
      this.name = name;
      this.filterText = filterText;
      this.visible = visible;
   }

   String getId() {
      return id;
   }

   String getName() {
      return name;
   }

   String getFilterText() {
      return filterText;
   }

   void setFilterText(String filterText) {
      this.filterText = filterText;
   }

   boolean isVisible() {
      return visible;
   }

   void setVisible(boolean visible) {
      this.visible = visible;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof FilterData && ((FilterData) obj).id.equals(id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }
}
