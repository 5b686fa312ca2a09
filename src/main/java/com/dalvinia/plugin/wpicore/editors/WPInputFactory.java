/*
 * Abstract Eclipse element factory that subclasses implement to rebuild editor inputs from a saved
 * memento.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public abstract class WPInputFactory
      implements IElementFactory
{
   public static String ID;

   public abstract IAdaptable createElement(IMemento memento);
}
