/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * What a viewer is made of: its columns, its default customization, where customizations are
 * kept and its context menu.
 */
public interface IXViewerFactory {

   /** @return the prefix that keeps this viewer's saved customizations apart from others' */
   public String getNamespace();

   public List<XViewerColumn> getDefaultColumns();

   /** @return the registered column with the id, or null when there is none */
   public XViewerColumn getDefaultXViewerColumn(String id);

   public CustomizeData createCustomizeData();

   public CustomizeData getDefaultTableCustomizeData();

   /** @return the store of saved customizations, or null when they can't be saved */
   public IXViewerCustomizations getXViewerCustomizations();

   public XViewerCustomMenu getXViewerCustomMenu();

   /** @return whether the context menu offers the column filters */
   public boolean isFilterUiAvailable();

   /** @return whether the column headers are shown */
   public boolean isHeaderBarAvailable();

   /** @return whether the customize dialog offers the text filter */
   public boolean isSearchUiAvailable();

   /** @return whether the viewer reports in its tooltip how many rows the filters hide */
   public boolean isLoadedStatusLabelAvailable();

   /** @return whether the user may delete and set default customizations */
   public boolean isAdmin();
}
