/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows and hides the columns: one check box per column, in display order.
 */
public class ColumnsCustomUISection implements CustomizeDialogUISection {

   private CheckboxTableViewer viewer;
   private final List<XViewerColumn> columns = new ArrayList<XViewerColumn>();
   private XViewerCustomizeDialog dialog;

   /**
    * The dialog tells its other sections when columns are shown or hidden here.
    */
   void setDialog(XViewerCustomizeDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public String getName() {
      return XViewerText.get("ColumnsCustomUISection.section.name");
   }

   @Override
   public Control createSection(Composite parent) {
      viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
      viewer.setContentProvider(ArrayContentProvider.getInstance());
      viewer.setLabelProvider(new LabelProvider());
      viewer.addCheckStateListener(new ICheckStateListener() {
         @Override
         public void checkStateChanged(CheckStateChangedEvent event) {
            XViewerColumn col = (XViewerColumn) event.getElement();
            col.setShow(event.getChecked());
            if (dialog != null) {
               List<XViewerColumn> changed = Collections.singletonList(col);
               List<XViewerColumn> none = Collections.emptyList();
               dialog.columnVisibilityChanged(ColumnsCustomUISection.this, event.getChecked() ? changed : none,
                  event.getChecked() ? none : changed);
            }
         }
      });
      return viewer.getControl();
   }


   @Override
   public void readFromCustomData(CustomizeData customizeData) {
      columns.clear();
      for (XViewerColumn col : customizeData.getColumnData().getColumns()) {
         columns.add(col.copy());
      }
      viewer.setInput(columns);
      for (XViewerColumn col : columns) {
         viewer.setChecked(col, col.isShow());
      }
   }

   @Override
   public void saveToCustomData(CustomizeData customizeData) {
      for (XViewerColumn col : columns) {
         XViewerColumn target = customizeData.getColumnData().getXColumn(col.getId());
         if (target != null) {
            target.setShow(col.isShow());
         }
      }
   }

   @Override
   public void columnVisibilityChanged(List<XViewerColumn> shownColumns, List<XViewerColumn> hiddenColumns) {
      // this section made the change
   }
}
