package com.dalvinia.jface;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An abstract base action that sends selections in a given workbench part to another
 * workbench part using the workbench selection mechanism.  This base class handles
 * the monitoring of source selection events; derived classes need only to implement the
 * updateSelection method and ensure that they dispose the "abstract" superclass to prevent
 * memory leaks.
 */
public abstract class ShowInAction extends Action
{
    /**
     * The source part's site must have a selection provider. The action subscribes to it at once
     * and starts from the current selection.
     */
    public ShowInAction(String text, IWorkbenchPart source_part)
    {
        super(text, AS_PUSH_BUTTON);
        
        _source_part = source_part;
        _source_provider = _source_part.getSite().getSelectionProvider();
        _source_provider.addSelectionChangedListener(_listener);
        // Runs before subclass fields are assigned, so overrides must not depend on their own
        // fields.
        updateSelection(_source_provider.getSelection());
    }
    
    /**
     * Implement this abstract function to reflect the new selection for this object.
     * Typically, you will enable/disable this action depending on supported selection
     * events.
     * @param selection the new/current set of selected objects.
     */
    protected abstract void updateSelection(ISelection selection);
    
    /**
     * Removes the listener; until then the provider keeps this action reachable.
     */
    public void dispose()
    {
        _source_provider.removeSelectionChangedListener(_listener);
    }
    
    protected final IWorkbenchPart _source_part;
    protected final ISelectionProvider _source_provider;
    
    private final ISelectionChangedListener _listener = new ISelectionChangedListener()
    {
        @Override
        public void selectionChanged(SelectionChangedEvent event)
        {
            updateSelection(event.getSelection());
        }
    };
    
    /**
     * Swaps in the generic edit icons and wraps the current text with "Display_in_X"; calling it
     * twice wraps the text twice.
     */
    public static void redecorateAsGenericDisplayIn(ShowInAction action)
    {
        WPImageCache cache = WPImageCache.getInstance();
        action.setImageDescriptor(cache.getImageDescriptor("up_edit.gif"));  //$NON-NLS-1$
        action.setDisabledImageDescriptor(cache.getImageDescriptor("up_edit-disabled.gif"));  //$NON-NLS-1$
        action.setText(TextFactory.getText("Display_in_X", new Object[] { action.getText() }));  //$NON-NLS-1$
    }
}
