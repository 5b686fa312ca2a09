package com.dalvinia.report.builder;

import java.util.HashMap;

/**
 * Objects of this class manage the index lookup capabilities for sections to be able to 
 * do naming at the object level.
 */
public class ReportIndex
{
   /**
    * A later entry with an equal key replaces the earlier one.
    */
   public void addEntry(Object key, ReportSection section)
   {
      _map.put(key, section);
   }

   public ReportSection getSection(Object key)
   {
      // Null when no section was added under the key.
      return _map.get(key);
   }

   private HashMap<Object, ReportSection> _map = new HashMap<Object, ReportSection>();
}
