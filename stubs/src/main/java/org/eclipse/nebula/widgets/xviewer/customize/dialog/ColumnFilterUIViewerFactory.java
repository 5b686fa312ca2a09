/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.nebula.widgets.xviewer.XViewerFactory;

/**
 * The viewer of the column filters section: column name and filter text.
 */
class ColumnFilterUIViewerFactory extends XViewerFactory {

   ColumnFilterUIViewerFactory() {
      super("xviewer.ColumnFilterUI");
      registerColumns(ColumnFilterCustomUISection.COLUMNS);
   }
}
