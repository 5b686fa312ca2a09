package com.aldelix.util;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class loads state name value pairs that can be used to enable or disable different debugging states.
 * The states are read from debug.cfg in the working folder, or from diagnostic.properties in the config folder
 * when one is set.  Each value can be 'true' or 'false'; any other value is treated as false.
 * Named static boolean fields can also be switched on or off at runtime through activateSettings() and
 * deactivateSettings().
 *
 */
public class DebugProperties
{
   public static boolean getDebugState(final String name)
   {
      // Set once the file failed to load, so later lookups return false without touching the disk.
      if(no_states)
         return false;
      if(null == _states)
      {
         init();
         if(null == _states)
            return false;
      }

      // Names that are not in the file read as false.
      Boolean state = (Boolean) _states.get(name);
      if(state == null)
         return false;
      else
         return state;
   }

   /**
    * Read all values; if the file is missing or cannot be read no states are used.
    * This method is synchronized to prevent timing conflicts on start up if used by multiple elements before we are finished initializing.
    */
   private synchronized static void init()
   {
      Properties states = new Properties();
      try
      {
         // Without a config folder the file is debug.cfg, relative to the working folder;
         // otherwise it is diagnostic.properties inside the config folder.
         File source = SystemProperties.getConfigFileLocation() == null ? new File(FILENAME) : new File(SystemProperties.getConfigFileLocation(), FILENAME2);
         FileInputStream in = new FileInputStream(source);
         try
         {
            states.load(in);
         }
         finally
         {
            in.close();
         }
      }
      catch(IOException ex)
      {
         System.out.println("DebugProperties.init: No file or bad format.");
         // Any read failure disables every state for the rest of the run, because getDebugState
         // checks this flag before it would call init again.
         no_states = true;
         return;
      }
      Enumeration enumKeys;
      Boolean state;
      String key;
      Hashtable working = new Hashtable();
      for(enumKeys = states.keys(); enumKeys.hasMoreElements();)
      {
         key = (String) enumKeys.nextElement();
         String value = states.getProperty(key);
         // trim surrounding spaces
         String filtered = StringUtils.trimChars(value, ' ');
         // Boolean.valueOf accepts "true" in any letter case; every other value, including an
         // empty one, becomes false.
         state = Boolean.valueOf(filtered);
         states.remove(key);
         working.put(key, state);
      }
      // The table is assigned only once it is complete, so a lookup never sees a partly filled
      // set.
      _states = working;
   }

   /**
    * Returns null when the file could not be loaded; otherwise each name is written as name=true
    * or name=false on its own line, between separator lines.
    */
   static String getProperties()
   {
      if(no_states)
         return null;
      if(null == _states)
      {
         init();
         if(null == _states)
            return null;
      }

      StringBuffer response = new StringBuffer(1024);
      response.append(SEPARATOR);
      response.append(TextFactory.getText("console.diagnostic_settings"));
      response.append("\n");
      for(Iterator iterator = _states.entrySet().iterator(); iterator.hasNext();)
      {
         java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
         response.append(entry.getKey());
         response.append('=');
         response.append(entry.getValue());
         response.append("\r\n");
      }

      response.append(SEPARATOR);
      return response.toString();
   }

   /**
    * Returns how many of the named fields were switched on; malformed names and failed lookups are
    * logged and skipped.
    */
   public static int activateSettings(final ArrayList<String> class_fields, final ClassLoader loader)
   {
      return updateSettings(class_fields, true, loader);
   }

   public static int deactivateSettings(final ArrayList<String> class_fields, final ClassLoader loader)
   {
      return updateSettings(class_fields, false, loader);
   }

   /**
    * Set each named static boolean field (given as "class.field") to the state.
    *
    * @return the number of fields that were set
    */
   private static int updateSettings(final ArrayList<String> class_fields, final boolean state, final ClassLoader loader)
   {
      int count = 0;
      for(final String class_field_name : class_fields)
      {
         // Split at the last dot so packages stay with the class: "a.b.C.flag" sets field flag of
         // class a.b.C.
         final int dot_index = class_field_name.lastIndexOf('.');
         if(dot_index == -1)
         {
            Debug.log.out("DebugProperties.activateSettings() - ignoring setting request: " + class_field_name);
            continue;
         }

         final String class_name = class_field_name.substring(0, dot_index);
         final String field_name = class_field_name.substring(dot_index + 1);
         try
         {
            final Class class_setting = loader.loadClass(class_name);
            try
            {
               // A missing field, an instance field or a non-boolean field throws here; it is
               // logged and not counted.
               Field field = class_setting.getDeclaredField(field_name);
               field.setBoolean(null, state);   // null for an instance because this is a static field (and it's an error otherwise)
            }
            catch(Exception e)
            {
               Debug.log.out("DebugProperties.activateSettings() - unable to access the field for setting " + class_field_name, e);
               continue;
            }
         }
         catch(Exception e)
         {
            Debug.log.out("DebugProperties.activateSettings() - unable to activate setting " + class_field_name, e);
            continue;
         }

         // Only fields that were actually set are counted.
         count++;
         if(state)
            Debug.log.out("activated diagnostic setting: " + class_field_name);
         else
            Debug.log.out("deactivated diagnostic setting: " + class_field_name);
      }

      return count;
   }

   private DebugProperties()
   {}

   public static String FILENAME = "debug.cfg";

   public static String FILENAME2 = "diagnostic.properties";

   private static Hashtable _states;

   static private boolean no_states = false;

   private static String SEPARATOR = "------------------------------------------------------------------\n";

}
