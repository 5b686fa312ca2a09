/*
 * Builds BaseTestcaseInput editor inputs, either directly from a repository name and id or by
 * restoring one from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaseTestcaseInputFactory extends BaseRepositoryInputFactory
{
   public BaseTestcaseInput createInput(String repository, String id) {
      return new BaseTestcaseInput(repository, id);
   }

   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory";

   /**
    * Called when an editor input is restored from saved state.
    */
   public IAdaptable createElement(IMemento memento) {
      return new BaseTestcaseInput(memento);
   }
}
