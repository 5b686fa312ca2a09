/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.nebula.widgets.xviewer.XViewerFactory;

/**
 * The viewer of the sorting section: column name, whether sorted, and order.
 */
class SortUIViewerFactory extends XViewerFactory {

   SortUIViewerFactory() {
      super("xviewer.SortUI");
      registerColumns(SortCustomUISection.COLUMNS);
   }
}
