/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

/**
 * Where a viewer's customizations are kept, and which one it starts with.
 */
public interface IXViewerCustomizations {

   public void saveCustomization(CustomizeData custData) throws Exception;

   public void deleteCustomization(CustomizeData custData) throws Exception;

   public List<CustomizeData> getSavedCustDatas() throws XViewerException;

   /**
    * @return the customization the viewer starts with, or null for the table default
    */
   public CustomizeData getUserDefaultCustData() throws XViewerException;

   public boolean isCustomizationUserDefault(CustomizeData custData) throws XViewerException;

   public void setUserDefaultCustData(CustomizeData custData, boolean isDefault) throws Exception;

   public boolean isCustomizationPersistAvailable();
}
