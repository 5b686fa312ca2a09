/*
 * Abstract base for editor inputs that act as their own persistable element, with subclasses
 * supplying existence, name, tooltip, memento saving and factory id. Equality and hash code rest
 * on the string id together with the concrete class, so inputs of different subclasses with the
 * same id stay distinct.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public abstract class WPInput
      implements IEditorInput, IPersistableElement
{
   public String id;

   public ImageDescriptor getImageDescriptor()
   {
      return null;
   }

   /**
    * Returning this makes the workbench persist the input through this object's saveState and
    * getFactoryId.
    */
   public IPersistableElement getPersistable() {
      return this;
   }

   public abstract boolean exists();

   public abstract String getName();

   public abstract String getToolTipText();

   public abstract void saveState(IMemento memento);

   public abstract String getFactoryId();

   public Object getAdapter(Class adapter) {
      return null;
   }

   public int hashCode() {
      return this.id.hashCode() ^ getClass().hashCode();
   }

   public boolean equals(Object o) {
      if ((o == null) || (o.getClass() != getClass())) {
         return false;
      }
      return Utils.equal(this.id, ((WPInput)o).id);
   }

   public WPInput(Object id)
   {
      // Keeps the id in string form, and a null id stays null.
      this.id = (id == null) ? null : id.toString();
   }

   public WPInput(Object testcase, Object repository)
   {
   }

   public WPInput(IMemento memento) {
      this._memento = memento;
   }

   public IMemento _memento;

}
