/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One tab of the customize dialog, editing part of a customization.
 */
public interface CustomizeDialogUISection {

   public String getName();

   public Control createSection(Composite parent);

   public void readFromCustomData(CustomizeData customizeData);

   public void saveToCustomData(CustomizeData customizeData);

   /**
    * Told when the user shows and hides columns in the dialog.
    */
   public void columnVisibilityChanged(List<XViewerColumn> shownColumns, List<XViewerColumn> hiddenColumns);
}
