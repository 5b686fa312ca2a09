package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Abstract base class for the WPI custom editors.
 *
 */
abstract public class BaseEditor extends EditorPart implements IPartListener, ISelectionProvider
{
   /** can't save */
   public boolean isDirty()
   {
      return false;
   }

   /**
    * save state
    */
   public void saveState()
   {

   }

   /** Can't save */
   public boolean isSaveAsAllowed()
   {
      return false;
   }

   /** can't save */
   public void doSaveAs()
   {

   }

   /** can't save */
   public void doSave(IProgressMonitor monitor)
   {
   }

   /**
    * At creation, set title name and title tool tip, then add as part listener and selection listener.
    */
   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // The cast throws ClassCastException for inputs that are not BaseEditorInput. setEditor
      // links back so the input's saveState can reach this editor.
      setTitleToolTip(input.getName());
      setSite(site);
      _input = (BaseEditorInput)input;
      _input.setEditor(this);
      setInput(input);
      setPartName(input.getName());
      // Registering here lets partClosed save settings; dispose removes the listener.
      site.getPage().addPartListener(this);
      site.setSelectionProvider(this);
   }

   public void updateInput()
   {
      setPartName(_input.getName());
   }

   public String getSettingsGroupName()
   {
      return "BaseEditor";
   }

   /** An editor gets disposed AFTER the part listener is told it closed. */
   public void dispose()
   {
      // The site is captured before super.dispose so the listener can still be removed afterwards.
      IEditorSite site = getEditorSite();

      super.dispose();
      // BaseEditorInput.saveState checks this flag and skips a disposed editor.
      _is_disposed = true;

      if (site != null)       // can't be null, but just in case
         site.getPage().removePartListener(this);
   }

   public boolean isDisposed()
   {
      return _is_disposed;
   }

   public void partActivated(IWorkbenchPart part)
   {
      // placeholder for now
   }

   public void partBroughtToTop(IWorkbenchPart part)
   {
      // placeholder for now
   }

   public void partClosed(IWorkbenchPart part)
   {
      // Only this editor's own close is handled: editor state first, then the input's dialog
      // settings.
      if (part == this)
      {
         saveState();
         _input.saveSettings();
      }
   }

   public void partDeactivated(IWorkbenchPart part)
   {
      // placeholder for now
   }

   public void partOpened(IWorkbenchPart part)
   {
      // placeholder for now
   }

   public void setSelection(ISelection selection)
   {
      // A null selection is ignored. Otherwise one event reaches every listener added through
      // addSelectionChangedListener.
      if (selection != null)
      {
         SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
         _listener.selectionChanged(event);
      }
   }

   public void addSelectionChangedListener(ISelectionChangedListener listener)
   {
      _listener_manger.addTarget(listener);
   }

   public ISelection getSelection()
   {
      return null;
   }

   public void removeSelectionChangedListener(ISelectionChangedListener listener)
   {
      _listener_manger.removeTarget(listener);
   }

   // private data
   private BaseEditorInput _input;
   private boolean _is_disposed = false;
   /**
    * This must stay above _listener, because field initializers run in order and _listener is
    * built from this dispatcher.
    */
   private MethodDispatcher _listener_manger = new MethodDispatcher(ISelectionChangedListener.class);

   /** single listener to get call backs from all the targets */
   protected ISelectionChangedListener _listener = (ISelectionChangedListener)MethodDispatcher.getImplementation(_listener_manger);

}
