package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * This class is registered in plugin.xml, and creates your input object for restoring persistant data when the workbench is reopened.
 *
 */
public class BaseLoadtestInputFactory extends BaseRepositoryInputFactory
{
   /**
    * This must equal the id registered in plugin.xml. BaseLoadtestInput.getFactoryId returns it,
    * linking saved inputs to this factory.
    */
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory"; //$NON-NLS-1$

   /**
    * Create the Input object for the given repository file name
    *
    * @param repositoryName
    * @param loadtestName
    * @return your new BaseLoadtestInput object
    */
   public BaseLoadtestInput createInput(String repositoryName, String loadtestName)
   {
      return new BaseLoadtestInput(repositoryName, loadtestName);
   }

   /**
    * This method implements, createElement(IMemento), defined in your plugin.xml
    */
   public IAdaptable createElement(IMemento memento)
   {
      // The workbench calls this on restart with the memento that the input's saveState filled.
      return new BaseLoadtestInput(memento);
   }
}
