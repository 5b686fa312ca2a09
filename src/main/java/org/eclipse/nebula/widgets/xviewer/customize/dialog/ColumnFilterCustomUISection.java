/*
 * Supplies the customize-dialog section where the user types a filter value for each column, shown
 * as a two-column tree table of column name and filter text. readFromCustomData copies the
 * customize data's columns and stored filter texts into the shared filters list and gives that
 * list to the viewer as input. Cell edits change those FilterData objects in place, and
 * saveToCustomData writes them back. createSection must run before readFromCustomData or
 * columnVisibilityChanged, because both use the viewer it creates. columnVisibilityChanged keeps
 * the rows in step with column visibility changes elsewhere in the dialog.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.ColumnFilterData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class ColumnFilterCustomUISection implements CustomizeDialogUISection {

   private XViewer viewer;
   /**
    * Rows follow the column order of the customize data; this same list object is the viewer's
    * input, so edits to its elements are exactly what saveToCustomData reads.
    */
   private List<FilterData> filters = new ArrayList<FilterData>();

   public static final XViewerColumn COLUMN_NAME =
         new XViewerColumn("Name", XViewerText.get("ColumnFilterCustomUISection.column.Name"), 200, SWT.LEFT,
               true, SortDataType.String, true, XViewerText.get("ColumnFilterCustomUISection.column.Name.description"));

   public static final XViewerColumn COLUMN_FILTER_VALUE =
         new XViewerColumn("Filter_Value", XViewerText.get("ColumnFilterCustomUISection.column.Filter_Value"), 200,
               SWT.LEFT, true, SortDataType.String, true, XViewerText.get("ColumnFilterCustomUISection.column.Filter_Value.description"));

   /**
    * Order matches the cell editors and column properties set in createSection: index 0 is the
    * name and index 1 is the filter value.
    */
   public static final XViewerColumn[] COLUMNS = {
         COLUMN_NAME,
         COLUMN_FILTER_VALUE
   };

   @Override
   public Control createSection(Composite parent) {
      viewer =
         new XViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION,
               new ColumnFilterUIViewerFactory());
      viewer.getTree().setItemCount(5);
      viewer.setContentProvider(new ColumnFilterUIContentProvider());
      // One editor per column, in COLUMNS order; only the second is ever activated, because
      // canModify refuses the name column.
      viewer.setCellEditors(new CellEditor[] {
            new TextCellEditor(viewer.getTree()),
            new TextCellEditor(viewer.getTree())
      });
      // These ids are the property strings the cell modifier receives and compares against
      // COLUMN_FILTER_VALUE's id.
      viewer.setColumnProperties(new String[] {
            COLUMN_NAME.getId(),
            COLUMN_FILTER_VALUE.getId()
      });
      viewer.setCellModifier(new ICellModifier() {
         @Override
         public boolean canModify(Object item, String property) {
            // Rows of hidden columns are read-only; columnVisibilityChanged has already cleared
            // their text.
            if (((FilterData) item).isVisible() == false) {
               return false;
            }
            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               return true;
            }
            return false;
         }

         @Override
         public Object getValue(Object item, String property) {
            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               return ((FilterData) item).getFilterText();
            }
            return null;
         }

         @Override
         public void modify(Object item, String property, Object value) {
            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               // Unlike canModify and getValue, JFace passes the tree item here rather than the
               // element, so the FilterData is taken from the item's data.
               FilterData fd = ((FilterData) ((TreeItem) item).getData());
               fd.setFilterText((String) value);
               // Refreshes only the value column of this row; the label provider reports that
               // property as affecting the label, so the new text is redrawn.
               viewer.update(fd, new String[] {COLUMN_FILTER_VALUE.getId()});
            }
         }
      });
      viewer.setLabelProvider(new ColumnFilterUILabelProvider(viewer));
      return viewer.getTree();
   }

   @Override
   public String getName() {
      return XViewerText.get("ColumnFilterCustomUISection.section.name");
   }

   @Override
   public void readFromCustomData(CustomizeData customizeData) {
      ColumnFilterData fd = customizeData.getColumnFilterData();
      filters.clear();
      for (XViewerColumn column : customizeData.getColumnData().getColumns()) {
         String id = column.getId();
         String filterValue = fd.getFilterText(id);
         // A column with no stored filter starts with empty text, so saveToCustomData can call
         // length() without a null check.
         if (filterValue == null) filterValue = "";
         // Name and visibility come from the column data's own column for this id, not from the
         // loop variable.
         FilterData filterData =
               new FilterData(id, customizeData.getColumnData().getXColumn(id).getName(), filterValue,
                     customizeData.getColumnData().getXColumn(id).isShow());
         filters.add(filterData);
      }
      viewer.setInput(filters);
   }

   @Override
   public void saveToCustomData(CustomizeData customizeData) {
      for (FilterData filterData : filters) {
         String filterText = filterData.getFilterText();
         // Empty text means no filter, so the stored entry is removed: clearing "abc" to ""
         // deletes that column's filter instead of saving "".
         if (filterText.length() == 0) {
            customizeData.getColumnFilterData().removeFilterText(filterData.getId());
            continue;
         }
         customizeData.getColumnFilterData().setFilterText(filterData.getId(), filterText);
      }
   }

   @Override
   public void columnVisibilityChanged(List<XViewerColumn> addedVisibleColumns, List<XViewerColumn> removedVisibleColumns) {
      // The lookup relies on FilterData equality matching a probe built from the id alone; an id
      // with no row gives index -1, and get then throws IndexOutOfBoundsException.
      for (XViewerColumn column : addedVisibleColumns)
         filters.get(filters.indexOf(new FilterData(column.getId(), null, null, true))).setVisible(true);
      for (XViewerColumn column : removedVisibleColumns) {
         FilterData filterData = filters.get(filters.indexOf(new FilterData(column.getId(), null, null, true)));
         // Clearing the text of a newly hidden column means the next save removes its filter.
         filterData.setFilterText("");
         filterData.setVisible(false);
      }
      // Resetting the input makes the content provider recompute which rows are visible.
      viewer.setInput(filters);
   }
}
