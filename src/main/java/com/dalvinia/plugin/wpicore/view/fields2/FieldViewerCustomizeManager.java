/*
 * Extends the XViewer customize manager so that field settings kept outside the table columns
 * survive when a customization is captured from the table. Loading a customization clears the
 * viewer input, runs the base load, then tells registered listeners. Listeners are added to and
 * removed from a MethodDispatcher, and notifications go through the _listener object built from
 * it.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;

public class FieldViewerCustomizeManager extends CustomizeManager
{
   public FieldViewerCustomizeManager(XViewer xViewer, IXViewerFactory factory) throws XViewerException
   {
      super(xViewer, factory);
   }

   @Override
   public CustomizeData generateCustDataFromTable()
   {
      CustomizeData custData = super.generateCustDataFromTable();
      
      if (custData instanceof FieldViewerCustomizeData)
      {
         FieldViewerCustomizeData custData2 = (FieldViewerCustomizeData)custData;
         
         // The base class builds only columns and sorting from the table, so types, filter flag,
         // unparsed-bodies flag and structure are copied from the current customization. The type
         // array is passed by reference, so both customizations hold the same array.
         custData2.getFieldData().setTypes(getCurrentCustData().getFieldData().getTypes());
         
         custData2.getFieldData().setFilterByType(((FieldViewerCustomizeData)currentCustData).getFieldData().isFilterByType());
         
         custData2.getFieldData().setShowUnparsedBodies(((FieldViewerCustomizeData)currentCustData).getFieldData().isShowUnparsedBodies());
         
         custData2.getFieldData().setStructure(((FieldViewerCustomizeData)currentCustData).getFieldData().getStructure());
      }
      
      return custData;
   }

   @Override
   public void loadCustomization(CustomizeData custData)
   {
      loading = true;
      
      ((FieldViewer)xViewer).clearInput();
      
      super.loadCustomization(custData);
      
      // Listeners run after the base load and receive the customization cast to
      // FieldViewerCustomizeData, so any other customization type fails here.
      _listener.customizationChanged((FieldViewerCustomizeData)custData);
   }

   public FieldViewerCustomizeData getCurrentCustData()
   {
      return (FieldViewerCustomizeData)currentCustData;
   }
   
   protected CustomizationChangeListener _listener;
   private MethodDispatcher _listener_manger = new MethodDispatcher(CustomizationChangeListener.class);
   {
      // This initializer runs after the field declared just above because of their textual order;
      // moving it earlier would read a null dispatcher.
      _listener = (CustomizationChangeListener)MethodDispatcher.getImplementation(_listener_manger);
   }
   
   public void addCustomizationChangeListener(CustomizationChangeListener listener)
   {
      _listener_manger.addTarget(listener);
   }
   
   public void removeCustomizationChangeListener(CustomizationChangeListener listener)
   {
      _listener_manger.removeTarget(listener);
   }
}
