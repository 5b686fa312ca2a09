package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * Adds the field-viewer settings held in FieldViewerData to the base customization XML.
 */
public class FieldViewerCustomizeData extends CustomizeData
{
   public FieldViewerCustomizeData()
   {
      super();
   }
   
   public FieldViewerCustomizeData(String xml)
   {
      super(xml);
   }
   
   @Override
   protected void getXmlSections(boolean single, StringBuffer buf)
   {
      // Field data is appended after the base sections, and setFromXml reads it back from the same
      // full string.
      super.getXmlSections(single, buf);
      buf.append(getFieldData().getXml());
   }
   
   @Override
   public void setFromXml(String xml)
   {
      super.setFromXml(xml);
      getFieldData().setFromXml(xml);
   }
   
   @Override
   public void importDataFrom(CustomizeData otherData)
   {
      super.importDataFrom(otherData);
      
      // Copied by an XML round trip, so the two objects do not share one FieldViewerData. An empty
      // type list leaves this object's types as they were.
      if (otherData instanceof FieldViewerCustomizeData)
         getFieldData().setFromXml(((FieldViewerCustomizeData)otherData).getFieldData().getXml());
   }
   
   public FieldViewerData getFieldData()
   {
      if (_field_data == null)
         _field_data = new FieldViewerData();
      return _field_data;
   }
   
   private FieldViewerData _field_data;
}
