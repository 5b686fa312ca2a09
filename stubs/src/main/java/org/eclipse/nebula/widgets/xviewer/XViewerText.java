/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of the customize dialog, by key.
 */
public final class XViewerText {

   private static final Map<String, String> TEXTS = new HashMap<String, String>();

   static {
      TEXTS.put("ColumnFilterCustomUISection.section.name", "Column Filters");
      TEXTS.put("ColumnFilterCustomUISection.column.Name", "Column");
      TEXTS.put("ColumnFilterCustomUISection.column.Name.description", "Name of the column");
      TEXTS.put("ColumnFilterCustomUISection.column.Filter_Value", "Filter");
      TEXTS.put("ColumnFilterCustomUISection.column.Filter_Value.description",
         "Rows are shown only when this column's text contains a match of the regular expression");
      TEXTS.put("SortCustomUISection.section.name", "Sorting");
      TEXTS.put("SortCustomUISection.column.name", "Column");
      TEXTS.put("SortCustomUISection.column.name.description", "Name of the column");
      TEXTS.put("SortCustomUISection.column.sort", "Sort");
      TEXTS.put("SortCustomUISection.column.sort.description", "Whether rows are sorted by this column");
      TEXTS.put("SortCustomUISection.column.order", "Order");
      TEXTS.put("SortCustomUISection.column.order.description", "Ascending or descending");
      TEXTS.put("sort.true", "Yes");
      TEXTS.put("sort.false", "No");
      TEXTS.put("order.asc", "Ascending");
      TEXTS.put("order.desc", "Descending");
      TEXTS.put("ColumnsCustomUISection.section.name", "Columns");
      TEXTS.put("FilterCustomUISection.section.name", "Filter");
      TEXTS.put("FilterCustomUISection.text", "Show rows with a column matching:");
      TEXTS.put("XViewerCustomizeDialog.title", "Customize Table");
      TEXTS.put("XViewerCustomizeDialog.saved", "Saved customizations:");
      TEXTS.put("XViewerCustomizeDialog.save", "Save As...");
      TEXTS.put("XViewerCustomizeDialog.delete", "Delete");
      TEXTS.put("XViewerCustomizeDialog.default", "Use as default");
      TEXTS.put("XViewerCustomizeDialog.name", "Name of the customization:");
      TEXTS.put("XViewerCustomMenu.tableProperties", "Customize Table...");
      TEXTS.put("XViewerCustomMenu.filterByColumn", "Filter by Column...");
      TEXTS.put("XViewerCustomMenu.filterByColumn.prompt", "Show rows whose text in this column matches:");
      TEXTS.put("XViewerCustomMenu.clearAllFilters", "Clear All Filters");
      TEXTS.put("XViewerCustomMenu.clearAllSorting", "Clear All Sorting");
      TEXTS.put("XViewerFactory.tableDefault", "Table Default");
   }

   private XViewerText() {
   }

   /**
    * @return the text of the key, or the key itself when it has none
    */
   public static String get(String key) {
      String text = TEXTS.get(key);
      return text == null ? key : text;
   }
}
