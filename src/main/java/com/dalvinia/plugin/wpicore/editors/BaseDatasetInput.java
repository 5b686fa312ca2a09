package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

/**
 * This class holds the persistent data used for specifying an editor input,
 * that is unique for an editor of type BaseDatasetEditor.
 *
 **/
public class BaseDatasetInput extends BaseRepositoryInput
{
   /** PropertyMap key indicating the name of the dataset */
   public static final String DATASET_NAME_PROP = "dataset_name"; //$NON-NLS-1$

   /**
    * Constructor called from the workbench to restore a Persistable object (editor).
    *
    * @param memento this is the persistence object.
    */
   public BaseDatasetInput(IMemento memento)
   {
      // The dataset name comes from the restored properties, under DATASET_NAME_PROP.
      super(memento);
   }

   /**
    * Constructor for a dataset in the given repository.
    *
    * @param repositoryName name of the repository
    * @param datasetName name of the dataset
    */
   public BaseDatasetInput(String repositoryName, String datasetName)
   {
      super(repositoryName, datasetName);

      // The name is stored under DATASET_NAME_PROP so getDatasetName and getName read it back.
      _properties.setString(DATASET_NAME_PROP, datasetName);
   }

   /**
    * Constructor from an existing properties map.
    *
    * @param properties
    */
   public BaseDatasetInput(PropertyMap properties)
   {
      super(properties);
   }

   public String getName()
   {
      // The editor's part name and tooltip show the dataset name.
      return getDatasetName();
   }

   /**
    * Get the name of the data set contained by the repository
    *
    * @return
    */
   public String getDatasetName()
   {
      return _properties.getString(DATASET_NAME_PROP);
   }

   /**
    * Set name of the data set
    *
    * @param name
    */
   public void setDatasetName(String name)
   {
      // Only the property changes; the editor's part name updates on its next updateInput.
      _properties.setString(DATASET_NAME_PROP, name);
   }

   /**
    * Return the Factory Id defined in your plugin.xml for the Editor
    *
    * @return Factory Id for the Editor class of this file type
    */
   public String getFactoryId()
   {
      return BaseDatasetInputFactory.ID;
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
      // The settings section becomes "editors.settingsStore.BaseDatasetEditor" when joined with
      // the base key in BaseEditorInput.
      return "BaseDatasetEditor";
   }

   /**
    * Return a nice string for displaying dataset info as a tool tip.
    */
   public String getToolTipText()
   {
      StringBuilder tip = new StringBuilder();

      // First file name
      tip.append(TextFactory.getText("Dataset:")) //$NON-NLS-1$
         .append(' ')
         .append(getName())
         .append('\n');

      // Next repository name
      tip.append(TextFactory.getText("Repository:")) //$NON-NLS-1$
         .append(' ');

      String name = getRepositoryName();
      // If the repository is not found, the raw repository name is shown and no read-only line is
      // added.
      Repository repository = RepositoryManager.getInstance().getRepository(getRepositoryName());
      if (repository != null)
         name = repository.getShortName();

      tip.append(name);

      // Finally read only status
      if (repository != null && ! repository.isWriteEnabled())
         tip.append('\n').append(TextFactory.getText("ReadOnly1")); //$NON-NLS-1$

      // Example: "Dataset: D\nRepository: R", plus a read-only line when the repository is not
      // write enabled.
      return tip.toString();
   }
}
