/*
 * Holds the field part of a customization: which field types to list, whether to filter by them,
 * whether to show unparsed bodies and how fields are structured. getXml produces the fragment
 * FieldViewerCustomizeData appends to its XML, and setFromXml reads it back from the full
 * customization XML.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.util.StringUtils;

import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

public class FieldViewerData
{
   private static final String FIELD_TYPES = "FieldTypes";
   private static final String FILTER_BY_TYPE = "FilterByType"; 
   private static final String STRUCTURE = "Structure";
   
   public boolean isFilterByType()
   {
      return _filter_by_type;
   }

   public void setFilterByType(boolean filterByType)
   {
      _filter_by_type = filterByType;
   }

   public FieldType[] getTypes()
   {
      return _types;
   }

   public void setTypes(FieldType[] types)
   {
      _types = types;
   }
   
   public void setShowUnparsedBodies(boolean showUnparsedBodies)
   {
      _show_unparsed_bodies = showUnparsedBodies;
   }
   
   public boolean isShowUnparsedBodies()
   {
      return _show_unparsed_bodies;
   }

   public FieldStructure getStructure()
   {
      return _structure;
   }

   public void setStructure(FieldStructure structure)
   {
      _structure = structure;
   }

   /**
    * The type list is written only when there are types; filter and structure are always
    * written. The unparsed-bodies flag is never written. For example, {HostPort}, true and FLAT
    * give
    * "<FieldTypes>…</FieldTypes><FilterByType>true</FilterByType><Structure>FLAT</Structure>".
    */
   public String getXml()
   {
      StringBuffer buf = new StringBuffer();
      if ((_types != null) && (_types.length != 0))
      {
         String[] type_strings = new String[_types.length];
         for (int i = 0; i < _types.length; i++)
            type_strings[i] = _types[i].name();
         
         buf.append("<");buf.append(FIELD_TYPES);buf.append(">");
         buf.append(StringUtils.encodeArray(type_strings));
         buf.append("</");buf.append(FIELD_TYPES);buf.append(">");
      }
      buf.append("<");buf.append(FILTER_BY_TYPE);buf.append(">");
      buf.append(Boolean.toString(_filter_by_type));
      buf.append("</");buf.append(FILTER_BY_TYPE);buf.append(">");
      buf.append("<");buf.append(STRUCTURE);buf.append(">");
      // A null structure would fail here, so setStructure must not have been given null before
      // getXml runs.
      buf.append(_structure.name());
      buf.append("</");buf.append(STRUCTURE);buf.append(">");

      return buf.toString();
   }

   /**
    * A missing or empty types tag leaves the current types as they are, while filter and structure
    * fall back to true and FLAT when their tags are absent.
    */
   public void setFromXml(String xml)
   {
      String data = XmlUtil.getTagData(xml, FIELD_TYPES);
      if ((data != null) && (data.length() > 0))
      {
         try
         {
            // Types are first read as FieldType ordinals. If that throws, including for an ordinal
            // out of range, the same text is read as names, which is the form getXml writes.
            int[] typeOrds = StringUtils.decodeIntegerArray(data);
      
            _types = new FieldType[typeOrds.length];
            for (int i = 0; i < typeOrds.length; i++)
               _types[i] = FieldType.values()[typeOrds[i]];
         }
         catch (Exception ex)
         {
            String[] typeNames = StringUtils.decodeArray(data);
            
            _types = new FieldType[typeNames.length];
            // An unknown name throws IllegalArgumentException, which is not caught here and leaves
            // the call.
            for (int i = 0; i < typeNames.length; i++)
               _types[i] = FieldType.valueOf(typeNames[i]);
         }
      }
      
      _filter_by_type = true;
      data = XmlUtil.getTagData(xml, FILTER_BY_TYPE);
      if ((data != null) && (data.length() > 0))
         _filter_by_type = Boolean.parseBoolean(data);

      _structure = FieldStructure.FLAT;
      data = XmlUtil.getTagData(xml, STRUCTURE);
      if ((data != null) && (data.length() > 0))
         _structure = FieldStructure.valueOf(data);
   }

   enum FieldStructure
   {
      FLAT, HIERARCHICAL, SHORT_HIERARCHY;
   }
   
   private FieldType[] _types = null;
   private boolean _filter_by_type = true;
   /**
    * Not part of the XML, so a loaded customization keeps whatever this object already held, which
    * is true for a new object.
    */
   private boolean _show_unparsed_bodies = true;
   private FieldStructure _structure = FieldStructure.FLAT;
}
