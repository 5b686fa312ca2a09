package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * This class holds the persistent data used for specifying an editor input,
 * that is unique for an editor of type BaseLoadtestEditor.
 *
 **/
public class BaseLoadtestInput extends BaseRepositoryInput
{
   /** PropertyMap key indicating the name of the load test */
   public static final String LOADTEST_NAME_PROP = "testresult_name"; //$NON-NLS-1$

   /**
    * Constructor called from the workbench to restore a Persistable object (editor).
    *
    * @param memento this is the persistence object.
    */
   public BaseLoadtestInput(IMemento memento)
   {
      // The load test name comes from the restored properties, under LOADTEST_NAME_PROP.
      super(memento);
   }

   /**
    * Constructor for a load test in the given repository.
    *
    * @param repositoryName name of the repository
    * @param testresultName name of the load test
    */
   public BaseLoadtestInput(String repositoryName, String testresultName)
   {
      super(repositoryName, testresultName);

      // The name is stored under LOADTEST_NAME_PROP so getLoadtestName and getName read it back.
      _properties.setString(LOADTEST_NAME_PROP, testresultName);
   }

   /**
    * Constructor from an existing properties map.
    *
    * @param properties
    */
   public BaseLoadtestInput(PropertyMap properties)
   {
      super(properties);
   }

   public String getName()
   {
      return getLoadtestName();
   }

   /**
    * Get the name of the load test contained by the repository
    *
    * @return
    */
   public String getLoadtestName()
   {
      // The key is "testresult_name"; saved inputs store the name under it, so changing the key
      // stops old names being read.
      return _properties.getString(LOADTEST_NAME_PROP);
   }

   /**
    * Set name of the load test
    *
    * @param name
    */
   public void setLoadtestName(String name)
   {
      // Only the property changes; the part name updates on the editor's next updateInput.
      _properties.setString(LOADTEST_NAME_PROP, name);
   }

   /**
    * Return the Factory Id defined in your plugin.xml for the Editor
    *
    * @return Factory Id for the Editor class of this file type
    */
   public String getFactoryId()
   {
      return BaseLoadtestInputFactory.ID;
   }

   /**
    * True if editor input remembers general settings in the dialog box
    *
    * @return
    */
   public static boolean rememberSettings()
   {
      return true;
   }

   /**
    * Return the group name of where dialog settings are stored.
    */
   public String getSettingsGeneralKey()
   {
      // The settings section becomes "editors.settingsStore.BaseLoadtestEditor" when joined with
      // the base key in BaseEditorInput.
      return "BaseLoadtestEditor";
   }
}
