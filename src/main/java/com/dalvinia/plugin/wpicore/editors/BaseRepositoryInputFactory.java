package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Registered in plugin.xml: rebuilds the input of an editor on a repository element from the
 * memento saved when the workbench closed. The subclasses do the same for their kinds of element.
 */
public class BaseRepositoryInputFactory implements IElementFactory
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory"; //$NON-NLS-1$

   /**
    * Create the input for the named element of the repository file.
    */
   public BaseRepositoryInput createInput(String repositoryName, String elementName)
   {
      return new BaseRepositoryInput(repositoryName, elementName);
   }

   public IAdaptable createElement(IMemento memento)
   {
      return new BaseRepositoryInput(memento);
   }
}
