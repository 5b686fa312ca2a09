/*
 * Builds the customize-dialog table where each column of the customized viewer appears as a row
 * whose sort flag and ascending/descending order can be toggled. createSection has to run first,
 * because readFromCustomData and columnVisibilityChanged both pass the shared sorts list to the
 * viewer it creates. readFromCustomData rebuilds that list from the CustomizeData, and the cell
 * modifier edits its SortData entries in place. saveToCustomData then writes the entries back as
 * sorting ids and per-column sort direction. Rows for hidden columns stay in the list but are
 * reset to unsorted and ascending, and the content provider leaves them out of the table.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.SortingData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Implements the interface for showing/editing the sort UI options.
 */
public class SortCustomUISection implements CustomizeDialogUISection {

   //
   // Sort section related stuff
   //
   private List<SortData> sorts = new ArrayList<SortData>();

   /**
    * Created by createSection and null until then, so readFromCustomData and
    * columnVisibilityChanged must not be called before it.
    */
   private XViewer viewer;

   public final static XViewerColumn COLUMN_NAME =
         new XViewerColumn("NAME", XViewerText.get("SortCustomUISection.column.name"), 200,
               SWT.LEFT, true, SortDataType.String, true,
               XViewerText.get("SortCustomUISection.column.name.description"));

   public final static XViewerColumn COLUMN_SORT =
         new XViewerColumn("SORT", XViewerText.get("SortCustomUISection.column.sort"), 200,
               SWT.LEFT, true, SortDataType.String, true,
               XViewerText.get("SortCustomUISection.column.sort.description"));

   public final static XViewerColumn COLUMN_ORDER =
         new XViewerColumn("ORDER", XViewerText.get("SortCustomUISection.column.order"), 200,
               SWT.LEFT, true, SortDataType.String, true,
               XViewerText.get("SortCustomUISection.column.order.description"));

   /**
    * The order matches the cell editors and column properties set in createSection: a text editor
    * for name, then checkboxes for sort and order.
    */
   public final static XViewerColumn[] COLUMNS = {COLUMN_NAME, COLUMN_SORT, COLUMN_ORDER};

   /**
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#createSection(org.eclipse.swt.widgets.Composite)
    */
   @Override
   public Control createSection(Composite parent) {
      viewer = new XViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION,
            new SortUIViewerFactory());
      viewer.getTree().setItemCount(5);

      viewer.setContentProvider(new SortUIContentProvider());
      // Editors line up by index with the property ids below, so the two checkboxes exchange the
      // Boolean values that getValue returns and modify receives.
      viewer.setCellEditors(
            new CellEditor[] {new TextCellEditor(viewer.getTree()), new CheckboxCellEditor(viewer.getTree()),
                  new CheckboxCellEditor(viewer.getTree())});
      viewer.setColumnProperties(new String[] {COLUMN_NAME.getId(), COLUMN_SORT.getId(), COLUMN_ORDER.getId()});

      // The SortData is updated directly when a cell modification is performed.
      viewer.setCellModifier(new ICellModifier() {
         @Override
         public boolean canModify(Object element, String property) {
            // Rows whose column is hidden are never editable; on visible rows only the sort and
            // order cells are, so the name cell's text editor is never activated.
            if (!((SortData) element).isVisible()) {
               return false;
            } else if (property.equals(COLUMN_SORT.getId()) || property.equals(COLUMN_ORDER.getId())) {
               return true;
            } else {
               return false;
            }
         }

         @Override
         public Object getValue(Object element, String property) {
            final SortData data = (SortData) element;
            if (property.equals(COLUMN_SORT.getId())) {
               return data.isSort();
            } else if (property.equals(COLUMN_ORDER.getId())) {
               return data.isAscending();
            } else {
               // Not reached for the name column in practice, since JFace asks canModify before
               // getValue and it answers false there.
               return null;
            }
         }

         @Override
         public void modify(Object element, String property, Object value) {
            // Unlike canModify and getValue, modify receives the TreeItem rather than the element,
            // so the SortData is taken from the item's data.
            final SortData data = (SortData) ((TreeItem) element).getData();
            if (property.equals(COLUMN_SORT.getId())) {
               data.setSort((Boolean) value);
               // Passing the property id lets the label provider's isLabelProperty, which is true
               // for SORT and ORDER, trigger a relabel of this row.
               viewer.update(data, new String[] {COLUMN_SORT.getId()});
            } else if (property.equals(COLUMN_ORDER.getId())) {
               data.setAscending((Boolean) value);
               viewer.update(data, new String[] {COLUMN_ORDER.getId()});
            }
         }
      });

      viewer.setLabelProvider(new SortUILabelProvider(viewer));
      return viewer.getTree();
   }

   /**
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#getName()
    */
   @Override
   public String getName() {
      return XViewerText.get("SortCustomUISection.section.name");
   }

   /**
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#readFromCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData)
    */
   @Override
   public void readFromCustomData(CustomizeData customizeData) {
      //
      // Set up sort data
      //
      sorts.clear();
      // Each column in the column data becomes one row, in column order. A column counts as sorted
      // when its id is among the sorting ids, e.g. columns A, B, C with sorting ids [B] give rows
      // A unsorted, B sorted and C unsorted.
      SortingData sortingData = customizeData.getSortingData();
      for (XViewerColumn col : customizeData.getColumnData().getColumns()) {
         final String id = col.getId();
         final boolean sorted = sortingData.getSortingIds().contains(id);
         final boolean forward = col.isSortForward();

         // The name and the visible flag come from getXColumn(id), while the direction comes from
         // the iterated column's isSortForward.
         SortData data = new SortData(id, customizeData.getColumnData().getXColumn(id).getName(), sorted, forward,
               customizeData.getColumnData().getXColumn(id).isShow());
         sorts.add(data);
      }
      // The viewer receives this same list object, so the in-place edits made by the cell modifier
      // are what saveToCustomData later reads.
      viewer.setInput(sorts);
   }

   /**
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#saveToCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData)
    */
   @Override
   public void saveToCustomData(CustomizeData customizeData) {

      // Update the sort data into customizeData
      final SortingData sortingData = customizeData.getSortingData();
      // A checked row adds its id to the sorting names, and an unchecked row removes it. The
      // ascending flag is written to the column's sort-forward even when the row is unsorted.
      for (SortData sortDataUIData : sorts) {
         XViewerColumn xViewerColumn = customizeData.getColumnData().getXColumn(sortDataUIData.getId());
         if (sortDataUIData.isSort()) {
            sortingData.addSortingName(sortDataUIData.getId());
         } else {
            sortingData.removeSortingName(sortDataUIData.getId());
         }
         xViewerColumn.setSortForward(sortDataUIData.isAscending());
      }
   }

   /**
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#columnVisibilityChanged(java.util.List, java.util.List)
    */
   @Override
   public void columnVisibilityChanged(List<XViewerColumn> showColumnDataList,
         List<XViewerColumn> hideColumnDataList) {

      // Set id as show in sort data viewer for the columns in showColumnList
      for (XViewerColumn showColData : showColumnDataList) {
         // The probe SortData carries only the column id, so the row is found through SortData
         // equality. An id with no row in sorts makes indexOf return -1, and get then throws.
         sorts.get(sorts.indexOf(new SortData(showColData.getId(), null, false, false, true))).setVisible(true);
      }

      // Set id as hide in sort data viewer for the columns in hideColumnList
      // Set sort property to false, because when any column is not visible, it can't be used in sorting
      // Set order property to true for the same reason as above
      for (XViewerColumn hideColData : hideColumnDataList) {
         // A hidden column becomes unsorted and ascending, so a later saveToCustomData removes it
         // from the sorting ids and sets its sort-forward to true.
         SortData sortData = sorts.get(sorts.indexOf(new SortData(hideColData.getId(), null, false, false, true)));
         sortData.setSort(false);
         sortData.setAscending(true);
         sortData.setVisible(false);
      }

      // Resetting the input makes the content provider filter the rows again, so newly hidden rows
      // disappear and shown rows reappear.
      viewer.setInput(sorts);
   }
}
