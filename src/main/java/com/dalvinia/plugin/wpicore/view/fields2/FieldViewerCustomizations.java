/*
 * Keeps XViewer table customizations as XML files in a "FieldViewer" folder under the preferences
 * location, with one file per customization named from the factory namespace and the
 * customization's GUID, plus one "default" file holding the GUID of the user's default.
 * getSavedCustDatas lists this namespace's files. When there are none, it writes the built-in
 * customizations through saveCustomization and lists again. The default lookups read the GUID from
 * the "default" file and match it against the saved list or against a given customization. Every
 * path goes through getCustomizationFolder, which creates the folder when it is missing.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.FieldType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.nebula.widgets.xviewer.Activator;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.nebula.widgets.xviewer.util.internal.FileUtil;
import org.eclipse.nebula.widgets.xviewer.util.internal.MatchFilter;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLib;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;

public class FieldViewerCustomizations implements IXViewerCustomizations
{
   public FieldViewerCustomizations(FieldViewerFactory factory)
   {
      _factory = factory;
   }

   public void deleteCustomization(CustomizeData custData) throws Exception
   {
      // A missing file counts as already deleted; only an existing file that cannot be removed
      // raises an exception.
      File customizeFile = getFile(custData);
      if (customizeFile.exists())
         if (!customizeFile.delete())
            throw new XViewerException("Delete Customization Failed");
   }

   public List<CustomizeData> getSavedCustDatas() throws XViewerException
   {
      List<CustomizeData> datas = new ArrayList<CustomizeData>();
      
      // The pattern is the namespace followed by any text and ".xml", so the "default" file, which
      // has no extension, is never read as a customization.
      List<String> filenames = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"), true);
      // Only the fields namespace has built-ins. For other namespaces the second read is still
      // empty, an empty list is returned, and the check repeats on every call.
      if (filenames.size() == 0)
      {
         initializeSavedCustomizations(getCustomizationFolder());
         filenames = XViewerLib.readListFromDir(getCustomizationFolder(), new MatchFilter(_factory.getNamespace() + ".*\\.xml"), true);
      }
      
      for (String filename : filenames)
      {
         // Each file's whole XML goes to the constructor, so the field section written by
         // FieldViewerCustomizeData is read along with columns and sorting.
         FieldViewerCustomizeData data = new FieldViewerCustomizeData(FileUtil.readFile(new File(getCustomizationFolder(), filename)));
         
         datas.add(data);
      }

      return datas;
   }
   
   private void initializeSavedCustomizations(File folder)
   {
      // Each create method catches and logs its own failure, so one customization failing to save
      // does not stop the rest; their boolean results are not checked.
      if (_factory.getNamespace().equals(FieldViewerFactory.NAMESPACE_FIELDS_VIEW))
      {
         createHostnameCustomization();
         createPathSegmentCustomization();
         createFileUploadCustomization();
         createRecentlyChangedCustomization();
      }
   }
   
   /**
    * Starts from the factory default for the fields namespace, which sorts by "name", swaps that
    * sort for "recorded" and narrows the types to HostPort.
    */
   private boolean createHostnameCustomization()
   {
      FieldViewerCustomizeData cust_data = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
      cust_data.setName(TextFactory.getText("FieldViewerCustomizations.default.hostname"));
      
      cust_data.getFieldData().setTypes(new FieldType[]{FieldType.HostPort});
      cust_data.getSortingData().removeSortingName("name");
      cust_data.getSortingData().addSortingName("recorded");
      
      try
      {
         saveCustomization(cust_data);
         return true;
      }
      catch (Exception e)
      {
         Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
         return false;
      }
   }
   
   /**
    * Same steps as the hostname customization, restricted to UrlPathSegment.
    */
   private boolean createPathSegmentCustomization()
   {
      FieldViewerCustomizeData cust_data = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
      cust_data.setName(TextFactory.getText("FieldViewerCustomizations.default.pathseg"));

      cust_data.getSortingData().removeSortingName("name");
      cust_data.getSortingData().addSortingName("recorded");
      cust_data.getFieldData().setTypes(new FieldType[]{FieldType.UrlPathSegment});
      try
      {
         saveCustomization(cust_data);
         return true;
      }
      catch (Exception e)
      {
         Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
         return false;
      }
   }
   
   private boolean createFileUploadCustomization()
   {
      FieldViewerCustomizeData cust_data = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
      cust_data.setName(TextFactory.getText("FieldViewerCustomizations.default.fileupload"));
      
      cust_data.getFieldData().setTypes(new FieldType[]{FieldType.FileUpload});
      
      try
      {
         saveCustomization(cust_data);
         return true;
      }
      catch (Exception e)
      {
         Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
         return false;
      }
   }
   
   /**
    * Leaves the default type list alone, shows the "timestamp" column and sorts by it, which uses
    * the date comparator the factory set on that column.
    */
   private boolean createRecentlyChangedCustomization()
   {
      FieldViewerCustomizeData cust_data = (FieldViewerCustomizeData)_factory.getDefaultTableCustomizeData();
      cust_data.setName(TextFactory.getText("FieldViewerCustomizations.default.recent"));
      
      FieldViewerFactory.setColumnVisibility(cust_data, "timestamp", true);
      
      cust_data.getSortingData().removeSortingName("name");
      cust_data.getSortingData().addSortingName("timestamp");
      
      try
      {
         saveCustomization(cust_data);
         return true;
      }
      catch (Exception e)
      {
         Debug.log.out("FieldViewerCustomizations.createHostnameCustomization()", e);
         return false;
      }
   }

   /**
    * Returns null when there is no "default" file or when no saved customization of this namespace
    * has the stored GUID. Listing may also write the built-ins as a side effect.
    */
   public CustomizeData getUserDefaultCustData() throws XViewerException
   {
      File defaultFile = getDefaultFile();

      if (!defaultFile.exists())
      {
         return null;
      }

      // Whitespace is stripped so a trailing newline or spaces in the file do not stop the GUID
      // from matching.
      String custGuid = FileUtil.readFile(defaultFile).replaceAll("\\s", "");
      if (custGuid != null)
      {
         List<CustomizeData> customizations = getSavedCustDatas();
         Iterator<CustomizeData> custDataI = customizations.iterator();
         while(custDataI.hasNext())
         {
            CustomizeData nextCustData = custDataI.next();
            if (nextCustData.getGuid().equals(custGuid))
            {
               return nextCustData;
            }
         }
      }

      return null;
   }

   public boolean isCustomizationPersistAvailable()
   {
      return true;
   }

   public boolean isCustomizationUserDefault(CustomizeData custData) throws XViewerException
   {
      if (!getDefaultFile().exists())
         return false;
      String custGuid = FileUtil.readFile(getDefaultFile()).replaceAll("\\s", "");
      return custData.getGuid().equals(custGuid);
   }

   public void saveCustomization(CustomizeData custData) throws Exception
   {
      // The file name comes from the GUID, so saving a customization again overwrites its earlier
      // file.
      XViewerLib.writeStringToFile(custData.getXml(true), getFile(custData));
   }

   private File getFile(CustomizeData custData)
   {
      return getFile(custData.getGuid());
   }

   /**
    * For example, namespace "FieldsView" and GUID "abc" give "FieldsView_abc.xml" in the
    * customization folder.
    */
   private File getFile(String prefix)
   {
      File csDir = getCustomizationFolder();
      return new File(csDir, _factory.getNamespace() + "_" + prefix + ".xml");
   }

   /**
    * mkdir creates only the last folder, so the preferences location itself has to exist for files
    * to be written here; the result of mkdir is not checked.
    */
   private File getCustomizationFolder()
   {
      String fileLocation = SystemProperties.getPreferencesFileLocation();
      File prefsFolder = new File(fileLocation, "FieldViewer");
      if (!prefsFolder.exists())
      {
         prefsFolder.mkdir();
      }
      return prefsFolder;
   }

   /**
    * The name has no namespace part, so all namespaces share one default file, and setting a
    * default in one replaces the one kept for another.
    */
   private File getDefaultFile()
   {
      File prefsFolder = getCustomizationFolder();
      return new File(prefsFolder, "default");
   }

   public void setUserDefaultCustData(CustomizeData userDef, boolean isDefault) throws Exception
   {
      // An IOException while writing is logged and shown in a popup instead of being thrown. With
      // isDefault false, the default file is removed whatever userDef is.
      if (isDefault)
      {
         try
         {
            XViewerLib.writeStringToFile(userDef.getGuid(), getDefaultFile());
         }
         catch (IOException ex)
         {
            XViewerLog.logAndPopup(Activator.class, Level.SEVERE, ex);
         }
      }
      else
      {
         File defaultFile = getDefaultFile();
         if (defaultFile.exists())
            if (!defaultFile.delete())
               throw new XViewerException("Delete Customization Failed");
      }
   }

   private FieldViewerFactory _factory = null;
}
