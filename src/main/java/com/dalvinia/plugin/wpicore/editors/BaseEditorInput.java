package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.PropertyMap;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 *  This class holds the persistent data that will be used to reopen your editor when the workbench is restarted.
 *
 * *** You should subclass this with your own data.
 *
 */
public class BaseEditorInput implements IEditorInput, IPersistableElement
{
   /**
    * This is the memento key for the second copy of the serialized properties.
    */
   private String DATA_PROP_NAME = "textdata"; //$NON-NLS-1$
   protected PropertyMap _properties;
   public BaseEditor _editor = null;

   private String _key;

   /** Constructor called from user code
    *
    * @param key used in editor - lookup for this object's settings
    */
   public BaseEditorInput(String key)
   {
      _properties = new PropertyMap();
      // With a null key, _key stays null and the properties stay empty.
      restoreProperties(key);
   }

   /**
    * Constructor called from the workbench to restore a Persistable object (editor).
    * Throws a RuntimeException if the memento holds no text data.
    *
    * @param memento this is the persistence object.
    */
   public BaseEditorInput(IMemento memento)
   {
      // Text data is tried first, then the string property; saveState writes both, so either one
      // restores.
      String str = memento.getTextData();
      if (str == null)            // fall back to the string property
      {
         str = memento.getString(DATA_PROP_NAME);
         if (str == null)
         {
            Debug.log.out("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!"); //$NON-NLS-1$
            throw new RuntimeException("BaseEditorInput.BaseEditorInput() - text data from memento was not restored!"); //$NON-NLS-1$
         }
      }
      _properties = new PropertyMap();
      _properties.loadFromString(str);
   }

   /**
    * Constructor from an existing properties map.
    *
    * @param properties
    */
   public BaseEditorInput(PropertyMap properties)
   {
      // The caller's map is used directly, so later changes by either side are shared.
      _properties = properties;
   }

   public PropertyMap getProperties()
   {
      return _properties;
   }

   /**
    * Register with _input so this input can reach its editor.
    */
   public void setEditor(BaseEditor editor)
   {
      _editor = editor;
   }

   public boolean exists()
   {
      // placeholder for now
      return false;
   }

   public ImageDescriptor getImageDescriptor()
   {
      // placeholder for now
      return null;
   }

   public String getName()
   {
      return "BaseEditor"; //$NON-NLS-1$
   }

   public IPersistableElement getPersistable()
   {
      return this;
   }

   public String getToolTipText()
   {
      return "Tooltip about the BaseEditor"; //$NON-NLS-1$
   }

   public Object getAdapter(Class adapter)
   {
      // This returns itself for any type it is an instance of, such as IEditorInput or
      // IPersistableElement; otherwise null.
      if (adapter.isInstance(this))
         return this;
      return null;
   }

   /**
    * Return the Factory Id defined in your plugin.xml for the Editor
    */
   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.editors.BaseEditorInputFactory"; //$NON-NLS-1$
   }

   /**
    * Save the state of the persisted object for reopening when the workbench is restarted. This gets invoked just before
    * the workbench persists the object and is REQUIRED if getPersistable() is implemented for this object.
    *
    */
   public void saveState(IMemento memento)
   {
      // The editor saves first so its state reaches the properties before they are serialized. A
      // disposed editor is skipped.
      if (_editor != null && !_editor.isDisposed())
         _editor.saveState();

      saveState(_properties);
      String str = _properties.saveToString();
      // The same string is stored twice, matching the two lookups in the memento constructor.
      memento.putTextData(str);
      memento.putString(DATA_PROP_NAME, str);
   }

   /**
    * Save the properties to the dialog settings under this input's key.
    *
    */
   public void saveSettings()
   {
      saveState(getProperties()); // for consistency, to call method in base class

      // Get the settings and store the properties in a single "key-value" pair.
      String fullKey = getBaseSettingsKey() + getSettingsGeneralKey();
      IDialogSettings settings = WpiCore.getDefault().getSettings(fullKey);

      String str = getProperties().saveToString();
      // The entry is stored under _key, which only the String constructor sets. Inputs built from
      // a memento or a map have a null _key and store nothing.
      if (_key != null)
         settings.put(_key, str);
   }

   /**
    * Get hash key of settings general key.
    *
    * @return key name to store settings
    */
   public String getSettingsGeneralKey()
   {
      return "BaseEditorInput";
   }
   /**
    * Get the base key of dialog settings whenever dialog settings are saved and restored.
    *
    * @return base key value
    */
   private String getBaseSettingsKey()
   {
      return "editors.settingsStore.";
   }

   private void restoreProperties(String key)
   {
      if (key == null)
         return;
      _key = key;
      String fullKey = getBaseSettingsKey() + getSettingsGeneralKey();
      IDialogSettings settings = WpiCore.getDefault().getSettings(fullKey);
      // If the section or the key is missing, the properties keep their current contents.
      if (settings == null)
         return;

      String str = settings.get(key);
      if (str == null)
         return;
      // The map is cleared first so the stored values replace the current ones instead of merging
      // with them.
      _properties.clear();
      _properties.loadFromString(str);
   }

   /**
    * Save state of input into the given properties map.
    *
    * @param props properties to save input state into
    */
   public void saveState(PropertyMap props)
   {

   }

}
